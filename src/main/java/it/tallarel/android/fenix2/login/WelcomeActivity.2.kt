package it.tallarel.android.fenix2.login

import android.content.Context
import android.content.Intent
import android.net.Uri

import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.user.UserProfileActivity

import timber.log.Timber

/**
 * Returns true only when a branch started an activity. Unmatched links, or links missing the
 * needed parameter, return false.
 */
internal fun viewAction(context: Context, intent: Intent?): Boolean {
    if (Intent.ACTION_VIEW == intent?.action) {
        val uri = intent?.data ?: return false
        val path = uri.path ?: return false
        val pathSegments = uri.pathSegments
        if (pathSegments == null || pathSegments.isEmpty()) {
            return false
        }
        Timber.d(uri.toString())
        Timber.d("PATH = $pathSegments")
        // Branch order matters. Paths under /intent/tweet or /search are matched before the check
        // for a "status" segment anywhere in the path.
        if (path.startsWith("/intent/tweet")) {
            val text = uri.getQueryParameter("text") ?: ""
            val url = uri.getQueryParameter("url")
            // With text "a" and url "b" the draft is "a\nb". Without url it is just the text,
            // which may be empty.
            val tweetText = if (url != null) text + "\n" + url else text
            
            ComposeActivity.start(context, tweetText)
            return true
        } else if (path.startsWith("/search")) {
            val query = uri.getQueryParameter("q")
            if (query.isNullOrBlank().not()) {
                SearchActivity.start(context, query!!)
                return true
            }
        } else if (pathSegments.contains("status")) {
            // For /name/status/20 the segments are [name, status, 20], so index 2 holds the tweet
            // id. A non-numeric id returns false.
            val tweetId = pathSegments.getOrNull(2)?.toLongOrNull()
            if (tweetId != null) {
                TweetDetailActivity.start(context, tweetId)
                return true
            }
        } else if (path.startsWith("/intent/user")) {
            val screenName = uri.getQueryParameter("screen_name")
            val userId = uri.getQueryParameter("user_id")
            if (screenName.isNullOrBlank().not()) {
                UserProfileActivity.start(context, screenName!!)
                return true
            }
        } else {
            // A single segment such as /name is taken as a screen name.
            if (pathSegments.size == 1) {
                UserProfileActivity.start(context, pathSegments[0])
                return true
            }
        }
    }
    return false
}
