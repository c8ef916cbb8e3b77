/*
 * Fetches link previews in the background and binds them to WebPreviewLayout views. startDownload
 * skips excluded hosts, tags the view with its UrlEntity, takes a reusable Task and runs its
 * DownloadRunnable on an 8-thread pool. The runnable serves the preview from the database cache,
 * or else queries the parser API and caches the result. Either outcome is posted to a main-thread
 * handler. The handler binds only if the view still exists, its activity is alive and its tag
 * still matches the task's entity. It then recycles the Task back into taskQueue.
 */
package it.tallarel.android.fenix2.link_preview

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.store.WebPreviews
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

object WebPreviewManager {

    /**
     * The queue is unbounded, so downloads beyond the 8 running threads wait here instead of being
     * rejected.
     */
    private val downloadWorkQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Pool of finished Tasks, refilled by the handler and drained by startDownload.
     */
    private val taskQueue = LinkedBlockingQueue<Task>()

    /**
     * Core and maximum sizes are both 8, so the one-second keep-alive does not shrink the pool
     * below 8 threads once they exist.
     */
    private val downloadThreadPool =
            ThreadPoolExecutor(
                    /* corePoolSize */ 8,
                    /* max size */ 8,
                    /* keepAliveTime */ 1,
                    TimeUnit.SECONDS, downloadWorkQueue)

    /**
     * Loads the preview for [requestUrl], from the cache or from the parser API
     * @param onCompleted Called when download is completed
     * @param onFailure Called when download fails
     */
    class DownloadRunnable(private val onCompleted: (WebPreview) -> Unit,
                           private val onFailure: (String?) -> Unit) : Runnable {

        // Set by Task.initDownload before each execute; if it is null, the run fails immediately.
        var requestUrl: String? = null
        // Read on each run, since a pooled task outlives the database it would otherwise keep.
        private val previews: WebPreviews get() = FenixApp.database.webPreviews

        override fun run() {

            val url = requestUrl
            if (url == null) {
                onFailure("Request url cannot be null")
                return
            }
            // Moves the current Thread into the background
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            // Any cached entry counts as a hit, including a url-only one with a null title, so no
            // network request is made for it.
            previews[url]?.let {
                Timber.d("Found cached preview $url")
                onCompleted(it)
            } ?: run {
                // Request API
                val requestUrl = "https://mercury.postlight.com/parser?url=${Uri.encode(url)}"
                val client = OkHttpClient()
                val request = Request.Builder()
                        .addHeader("x-api-key", "YOUR_MERCURY_API_KEY")
                        .addHeader("Content-Type", "application/json")
                        .url(requestUrl).build()

                try {
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        // isNull maps JSON null to Kotlin null for the image and excerpt.
                        // optString returns an empty string for a missing title or domain.
                        response.body().string()?.let { r ->
                            val result = JSONObject(r)
                            val image = if (result.isNull("lead_image_url")) null else result.getString("lead_image_url")
                            val excerpt = if (result.isNull("excerpt")) null else result.getString("excerpt")
                            val preview = WebPreview(url, result.optString("title"), result.optString("domain"), excerpt, image)
                            // Stored before the callback, so later loads of the same url are
                            // served from the cache.
                            previews.insert(preview)
                            onCompleted(preview)
                        }
                    } else {
                        // HTTP errors cache nothing, so the next load of this url tries the API
                        // again.
                        Timber.w("Cannot retrieve preview ${response.code()} - ${response.message()}")
                        onFailure(response.message())
                    }
                } catch (exception: IOException) {
                    Timber.e(exception, "Cannot load $url")
                    onFailure(exception.message)
                } catch (exception: JSONException) {
                    Timber.e(exception, "Cannot load $url")
                    onFailure(exception.message)
                    // A response that fails to parse caches a url-only preview. Later loads of
                    // this url hit the cache, get a null title, and the card is hidden without a
                    // request.
                    previews.insert(WebPreview(url))
                }
            }
        }
    }

    /**
     * Ties one download to its entity and to the view waiting for it.
     */
    class Task {

        var entity: UrlEntity? = null
        /**
         * Held weakly so a queued or running download does not keep a discarded view alive.
         */
        var viewRef: WeakReference<WebPreviewLayout>? = null

        /**
         * Created once per Task and reused whenever the Task is recycled; its callbacks run on a
         * pool thread.
         */
        val runnable = DownloadRunnable(::onCompleted, ::onFailure)

        fun initDownload(entity: UrlEntity, view: WebPreviewLayout) {
            viewRef = WeakReference(view)
            this.entity = entity
            runnable.requestUrl = entity.resolvedUrl
        }

        fun onFailure(cause: String?) {
            Timber.w("Cannot retrieve web preview: $cause")
            WebPreviewManager.onFailure(this)
        }

        fun onCompleted(preview: WebPreview) {
            WebPreviewManager.onCompleted(this, preview)
        }

        /**
         * Only the view reference is dropped; entity and requestUrl stay until the next
         * initDownload.
         */
        fun recycle() {
            viewRef?.clear()
            viewRef = null
        }
    }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            // obj is always a Pair built by onCompleted or onFailure; the FAILED message carries a
            // null preview.
            val (task, preview) = msg?.obj as Pair<Task, WebPreview?>
            when (msg?.what) {
                COMPLETED -> {
                    task.viewRef?.get()?.run {
                        (context as? Activity)?.takeUnless { it.isDestroyed }?.run {
                            // A recycled list row may have been re-tagged with another entity
                            // since this download began. Binding only on a matching tag keeps an
                            // older result from replacing the newer link's card.
                            if (getTag(R.id.tag_web_preview) == task.entity) {
                                bindTo(preview)
                            }
                        }
                    }
                }
                FAILED -> {
                    // As above, a view rebound since is left to its own task.
                    task.viewRef?.get()?.takeIf { it.getTag(R.id.tag_web_preview) == task.entity }?.gone()
                }
            }
            // The task returns to the pool after either outcome, even when nothing was bound.
            task.recycle()
            taskQueue.offer(task)
        }
    }

    private fun onCompleted(task: Task, preview: WebPreview) {
        handler.obtainMessage(COMPLETED, Pair(task, preview)).sendToTarget()
    }

    private fun onFailure(task: Task) {
        handler.obtainMessage(FAILED, Pair(task, null)).sendToTarget()
    }

    /**
     * Returns null when the host is excluded; the view is then hidden and no download starts.
     */
    fun startDownload(entity: UrlEntity, view: WebPreviewLayout): Task? {
        val url = entity.resolvedUrl
        val host = Uri.parse(url).host
        Timber.d("Loading link preview for host $host")
        // The host must match exactly: "youtu.be" is excluded but "mobile.twitter.com" is not.
        if (excludeHosts.contains(host)) {
            view.gone()
            return null
        } else {
            view.visible()
            view.clear()
        }
        // The tag is set before execute, so the handler's comparison sees the current entity.
        view.setTag(R.id.tag_web_preview, entity)

        val task = taskQueue.poll() ?: Task()
        task.initDownload(entity, view)
        downloadThreadPool.execute(task.runnable)
        return task
    }

    /**
     * The COMPLETED and FAILED message codes select the handler branch.
     */
    private val COMPLETED = 0
    private val FAILED = COMPLETED + 1

    val excludeHosts = listOf("www.youtube.com", "m.youtube.com", "youtube.com", "youtu.be", "twitter.com")
}
