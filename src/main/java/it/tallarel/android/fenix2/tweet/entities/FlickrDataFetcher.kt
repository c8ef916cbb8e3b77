/*
 * Glide fetcher that turns the model URL into a Flickr image URL with getFlickrUrl and downloads
 * it with a blocking OkHttp call, handing Glide the response body stream to decode.
 */
package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher

import it.tallarel.android.fenix2.api.flickr.getFlickrUrl

import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request

class FlickrDataFetcher(private val url: String?) : DataFetcher<InputStream> {
    override fun loadData(priority: Priority?): InputStream? {
        val thumbUrl = getFlickrUrl(url)
        val request = Request.Builder().url(thumbUrl).build()
        val response = OkHttpClient().newCall(request).execute()
        return response.body().byteStream()
    }

    /**
     * Glide keys its cache on this, so the input URL, not the derived image URL, identifies the
     * image.
     */
    override fun getId(): String? = url

    override fun cleanup() {
        //nothing
    }

    override fun cancel() {
        //nothing
    }

}
