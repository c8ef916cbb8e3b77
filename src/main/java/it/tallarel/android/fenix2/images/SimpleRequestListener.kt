/*
 * Adapts two Kotlin lambdas to Glide's RequestListener for String models and GlideDrawable
 * resources. Glide's target and memory-cache flag are dropped, and the callbacks get only the
 * model, the resource or exception, and the first-resource flag.
 */
package it.tallarel.android.fenix2.images

import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class SimpleRequestListener(
        private val ready: (String?, GlideDrawable?, Boolean) -> Boolean,
        private val error: (Exception?, String?, Boolean) -> Boolean = { _, _, _ -> false }
) : RequestListener<String, GlideDrawable> {
    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean) = error(e, model, isFirstResource)
    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean) = ready(model, resource, isFirstResource)
}
