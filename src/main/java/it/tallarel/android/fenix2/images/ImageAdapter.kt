/*
 * Shows a list of (tweet, media) pairs as pager pages, each a zoomable image with a play or video
 * overlay for playable media, loaded through Glide. Taps inside or outside the photo call onTap, a
 * single fling calls finish, and loaded receives the image view when an image resource is ready or
 * the standard load fails. Only the page at initialPosition gets the transition name. destroyItem
 * removes the same root view that instantiateItem returned, and isViewFromObject matches pages by
 * identity with that view.
 */
package it.tallarel.android.fenix2.images

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.PagerAdapter
import timber.log.Timber

class ImageAdapter(private val entities: List<Pair<Tweet, MediaEntity>>,
                   private val initialPosition: Int,
                   onTap: () -> Unit,
                   private val loaded: (View) -> Unit,
                   finish: () -> Unit) : PagerAdapter() {
    /**
     * Built once and shared by every page; returning true reports the fling as consumed.
     */
    private val onFlingListener = OnSingleFlingListener { motionEvent, motionEvent2, vX, vY ->
        finish()
        true
    }

    private val onTapListener = OnPhotoTapListener { view, px, py -> onTap() }
    private val onOutsideTapListener = OnOutsidePhotoTapListener { onTap() }

    override fun getCount() = entities.size

    /**
     * With a null container no page is built and null is returned.
     */
    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        return container?.let {
            val (tweet,entity) = entities[position]
            val view = LayoutInflater.from(container.context).inflate(R.layout.view_zoomable_image_view, container, false)

            val imageView: PhotoView = view.findViewById(R.id.image)
            imageView.setOnPhotoTapListener(onTapListener)
            imageView.setOnOutsidePhotoTapListener(onOutsideTapListener)
            imageView.setOnSingleFlingListener(onFlingListener)
            // Each page's image view takes its position as id, so the ids differ across pages.
            imageView.id = position
            if (initialPosition == position) {
                // Only the first page shown carries this name, so one view at most matches it.
                imageView.transitionName = "tweetImage"
            }
            container.addView(view)
            loadImage(imageView,entity)
            val play: ImageView = view.findViewById(R.id.overlay)
            // Video and Gif share the play icon and Youtube gets its own; any other kind leaves
            // the overlay as inflated. A null route makes the click do nothing.
            if (entity is MediaEntity.Video || entity is MediaEntity.Gif) {
                showOverlay(play, R.drawable.ic_play)
                play.setOnClickListener {
                    routeEntity(entity,tweet)?.run(container.context)
                }
            } else if (entity is MediaEntity.Youtube) {
                showOverlay(play, R.drawable.ic_youtube)
                play.setOnClickListener {
                    routeEntity(entity,tweet)?.run(container.context)
                }
            }

            // The inflated root, not the PhotoView, is the page object that destroyItem and
            // isViewFromObject work with.
            view
        }
    }

    private fun showOverlay(overlay: ImageView, type: Int) {
        overlay.visible()
        overlay.setImageResource(type)
    }

    /**
     * Image entities load the ":orig" form of thumbUrl with the standard request as thumbnail,
     * Flickr entities load thumbUrl through FlickrLoader, and every other kind loads thumbUrl
     * alone.
     */
    private fun loadImage(view: ImageView, entity: MediaEntity) {
        val url = entity.thumbUrl
        val glide = Glide.with(view.context)
        // loaded fires on the first ready resource and also on failure, so a failed standard load
        // still reports the view; returning false leaves Glide to set the resource on the view.
        val standardListener = SimpleRequestListener(
                { model, resource, isFirstResource ->
                    if (isFirstResource) loaded(view)
                    Timber.d("STANDART res image ready ${model}")
                    false
                },
                { e, model, isFirstResource ->
                                    Timber.e(e, "Cannot load image $model")
                                    loaded(view)
                                    false
                                }
        )

        // Unlike the standard listener, a failure here does not call loaded, so an Image page
        // whose full-size load fails relies on its thumbnail request to report.
        val highResListener = SimpleRequestListener(
                { model, resource, isFirstResource ->
                    if (isFirstResource) loaded(view)
                    Timber.d("HIGH res image ready ${model}")
                    false
                },
                { e, model, isFirstResource ->
                                    Timber.e(e, "Cannot load image $model")
                                    false
                                }
        )

        // Nothing starts until into is called; this builder serves both as the thumbnail of the
        // full-size request and as the main request for non-Image kinds.
        val standardResRequest = glide.load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .dontAnimate()
                .listener(standardListener)

        // Full-size image, with the standard thumbnail shown while it loads
        val highResRequest = glide.load("$url:orig")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .fitCenter()
                .thumbnail(standardResRequest)
                .listener(highResListener)

        if (entity is MediaEntity.Image)
            highResRequest.into(view)
        else if (entity is MediaEntity.Flickr) {
            // The custom model loader replaces Glide's default loading for thumbUrl; the standard
            // listener still reports readiness.
            glide.using(FlickrLoader())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .dontAnimate()
                    .listener(standardListener)
                    .into(view)
        } else
            standardResRequest.into(view)
    }

    /**
     * The object is the root view returned by instantiateItem, so the cast holds for pages this
     * adapter built.
     */
    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
        container?.run {
            removeView(view as View)
        }
    }

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view === obj
    }

    /**
     * Throws for a position outside the list, as list indexing does.
     */
    operator fun get(position: Int): Pair<Tweet, MediaEntity> {
        return entities[position]
    }
}
