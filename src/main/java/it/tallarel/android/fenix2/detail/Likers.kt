package it.tallarel.android.fenix2.detail

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.jsoup.Jsoup

import timber.log.Timber

// Scrapes the ids of the users who liked the tweet from the favorited popup
fun getLikersIds(tweetId: Long) : List<Long>? {
    val request = Request.Builder().url("https://twitter.com/i/activity/favorited_popup?id=$tweetId").build()
    try {
        // execute() blocks the calling thread, so callers must stay off the main thread.
        val response = OkHttpClient().newCall(request).execute()
        if (response.isSuccessful) {
            val raw = response.body().string()
            val json = JSONObject(raw)
            val html = json.getString("htmlUsers")
            val doc = Jsoup.parse(html)
            if (doc != null) {
                val images = doc.getElementsByTag("img")
                if (images != null) {
                    // Only img tags whose data-user-id parses as a Long are kept, so the list can
                    // be shorter than the images, or empty.
                    return images.map { it.attr("data-user-id") }
                            .map { it.toLongOrNull() }
                            .filterNotNull()
                }
            }
        }
    } catch (e : Exception) {
        Timber.e(e, "Cannot retrieve likers")
    }
    // Null covers an unsuccessful response and any exception, unlike an empty list.
    return null
}
