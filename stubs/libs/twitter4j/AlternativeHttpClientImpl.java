// Stand-in: twitter4j 4.0.7 uses a class of this name, when one is on the class path, as its HTTP client.
// This one is 4.0.7's own client, but it adds the ids that StatusUpdate.setExcludeReplyUserIds (see
// ExcludeReplyUserIds.kt) left on this thread to the next status update, as Twitter's exclude_reply_user_ids.
package twitter4j;

import java.util.Arrays;

import twitter4j.auth.Authorization;

public class AlternativeHttpClientImpl extends HttpClientImpl {
    static final ThreadLocal<long[]> PENDING_EXCLUSIONS = new ThreadLocal<>();

    public AlternativeHttpClientImpl(HttpClientConfiguration conf) {
        super(conf);
    }

    @Override
    public HttpResponse post(String url, HttpParameter[] params, Authorization auth, HttpResponseListener listener) throws TwitterException {
        // The ids outlive other requests and join the thread's next statuses/update.json post,
        // even one whose StatusUpdate never had them set.
        long[] ids = PENDING_EXCLUSIONS.get();
        if (ids == null || !url.endsWith("statuses/update.json")) {
            return super.post(url, params, auth, listener);
        }
        PENDING_EXCLUSIONS.remove();
        HttpParameter[] all = params == null ? new HttpParameter[1] : Arrays.copyOf(params, params.length + 1);
        StringBuilder joined = new StringBuilder();
        for (long id : ids) {
            joined.append(joined.length() > 0 ? "," : "").append(id);
        }
        all[all.length - 1] = new HttpParameter("exclude_reply_user_ids", joined.toString());
        return super.post(url, all, auth, listener);
    }
}
