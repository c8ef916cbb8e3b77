/*
 * Glide model loader that hands each String model to a FlickrDataFetcher, ignoring the requested
 * width and height.
 */
package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.load.model.stream.StreamModelLoader

class FlickrLoader : StreamModelLoader<String> {
    override fun getResourceFetcher(model: String?, width: Int, height: Int): FlickrDataFetcher
    = FlickrDataFetcher(model)
}
