/*
 * Glide stream loader that passes each string model to a VineDataFetcher and ignores the requested
 * size.
 */
package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.load.model.stream.StreamModelLoader

class VineLoader : StreamModelLoader<String> {
    override fun getResourceFetcher(model: String?, width: Int, height: Int) = VineDataFetcher(model)
}
