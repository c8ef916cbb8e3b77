/*
 * Turns a Flickr link into a larger image URL with a blocking getSizes request. It returns null
 * for null input, for any failure, or when no size is wide enough.
 */
package it.tallarel.android.fenix2.api.flickr

import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

private const val API_KEY = "YOUR_FLICKR_API_KEY"

fun getFlickrUrl(flickrUrl: String?): String? {
    flickrUrl?.let {
        val uri = Uri.parse(flickrUrl)
        val photoId = uri.host
        val requestUrl = "https://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=$API_KEY&photo_id=$photoId&format=json&nojsoncallback=1"
        try {
            val request = Request.Builder().url(requestUrl).build()
            val response = OkHttpClient().newCall(request).execute().body().string()
            response?.let {
                val sizes = JSONObject(response).getJSONObject("sizes").getJSONArray("size")
                (0..sizes.length() - 1).forEach {
                    val size = sizes.getJSONObject(it)
                    // Sizes are checked in array order, so the first width above 1000 is returned,
                    // and exactly 1000 does not count.
                    if (Integer.parseInt(size.getString("width"))> 1000) {
                        return size.getString("source")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot fetch FLICKR thumb")
        }
    }
    return null
}
