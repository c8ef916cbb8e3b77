/*
 * Arranges up to four image previews in a fixed grid and fills them either from a tweet's image
 * entities or from plain paths. Both bindTo methods first hide every child, then show one child
 * per image. onMeasure and onLayout pick their arrangement from how many children are not GONE, so
 * a layout pass after binding is what brings the grid in line with the bound images. One image
 * fills the area, two sit side by side, three put one tall image left and two stacked right, and
 * four form a two-by-two grid.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class ImageLayout(context: Context?, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /**
     * Receives the tapped entity and its ImageView. The default does nothing, so taps are harmless
     * before a caller sets it.
     */
    var clickListener: (entity: MediaEntity, view: View) -> Unit = {_, _ -> }
    var longClickListener: (entity: MediaEntity) -> Unit = {}
    /**
     * The four children are created once and reused. A slot's index matches the entity's position
     * in the bound list, which is why the list is capped at four.
     */
    internal val images = arrayOf(ImageView(context), ImageView(context), ImageView(context), ImageView(context))
    /**
     * Each side of a split gives up this amount, so neighbouring images are two paddings apart.
     */
    private val internalPadding = resources.getDimension(R.dimen.images_layout_internal_padding).toInt()
    private val imageBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.background_media_preview)

    init {
        images.forEach {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = ViewGroup.LayoutParams(context, attrs)
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(widthMeasureSpec)
        // With zero visible children no branch matches and no child is measured.
        val visibleCount = images.count { it.visibility != View.GONE }
        when (visibleCount) {
            1 -> {
                //full width*height
                measureChild(images[0], View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            }
            2 -> {
                //half width per image
                val imageWidth = View.MeasureSpec.makeMeasureSpec(width / 2 - internalPadding, View.MeasureSpec.EXACTLY)
                val imageHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                measureChild(images[0], imageWidth, imageHeight)
                measureChild(images[1], imageWidth, imageHeight)
            }
            3 -> {
                // The left image takes the full height, while the two on the right share it, each
                // shortened by the padding.
                val imageWidth = View.MeasureSpec.makeMeasureSpec(width / 2 - internalPadding, View.MeasureSpec.EXACTLY)
                val fullHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                val halfHeight = View.MeasureSpec.makeMeasureSpec(height / 2 - internalPadding, View.MeasureSpec.EXACTLY)
                measureChild(images[0], imageWidth, fullHeight)
                measureChild(images[1], imageWidth, halfHeight)
                measureChild(images[2], imageWidth, halfHeight)
            }
            4 -> {
                // Example: a width of 400 with padding 4 gives each tile 196.
                val w = View.MeasureSpec.makeMeasureSpec(width / 2 - internalPadding, View.MeasureSpec.EXACTLY)
                val h = View.MeasureSpec.makeMeasureSpec(height / 2 - internalPadding, View.MeasureSpec.EXACTLY)
                measureChild(images[0], w, h)
                measureChild(images[1], w, h)
                measureChild(images[2], w, h)
                measureChild(images[3], w, h)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The count is taken again rather than stored, so both passes agree only if visibility
        // does not change between them.
        val visibleCount = images.count { it.visibility != View.GONE }
        when (visibleCount) {
            1 -> {
                //full width*height
                images[0].layout(0, 0, r - l, b - t)
            }
            2 -> {
                //half width per image
                val width = (r - l) / 2
                val height = b - t
                images[0].layout(0, 0, width - internalPadding, height)
                // Example: at 400 wide with padding 4, the first image spans 0..196 and the second
                // spans 204..400.
                images[1].layout(width + internalPadding, 0, r - l, height)
            }
            3 -> {
                val fullHeight = b - t
                val smallHeight = (b - t) / 2
                val fullWidth = r - l
                val smallWidth = (r - l) / 2
                // Example: at 400x300 with padding 4, the left image is 0..196 by 0..300, the top
                // right is 204..400 by 0..146, and the bottom right is 204..400 by 154..300.
                images[0].layout(0, 0, smallWidth - internalPadding, fullHeight)
                images[1].layout(smallWidth + internalPadding, 0, fullWidth, smallHeight - internalPadding)
                images[2].layout(smallWidth + internalPadding, smallHeight + internalPadding, fullWidth, fullHeight)
            }
            4 -> {
                val w = (r - l) / 2
                val h = (b - t) / 2
                images[0].layout(0, 0, w - internalPadding, h - internalPadding)
                // The right and bottom edges use w * 2 and h * 2, so an odd width or height leaves
                // its last pixel uncovered.
                images[1].layout(w + internalPadding, 0, w * 2, h - internalPadding)
                images[2].layout(0, h + internalPadding, w - internalPadding, h * 2)
                images[3].layout(w + internalPadding, h + internalPadding, w * 2, h * 2)
            }
        }
    }

    fun bindTo(tweet: Tweet) {
        // Reset image visibility and click listeners
        images.forEach {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
        //Take at most 4 entities
        val entities: List<MediaEntity>? = tweet.filterImageEntities()?.take(4)
        // A null result from filterImageEntities is handled like an empty list and hides the whole
        // layout.
        if (entities.isNullOrEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            entities!!.forEachIndexed { index, entity ->
                images[index].visibility = View.VISIBLE
                (when (entity) {
                    is MediaEntity.Flickr -> {
                        // Flickr entities are loaded through FlickrLoader as the Glide model
                        // loader.
                        Glide.with(context).using(FlickrLoader()).load(entity.thumbUrl)
                    }
                    else -> {
                        // Both branches then cache all versions on disk, show imageBackground
                        // until the image arrives, and first load a tenth-size thumbnail.
                        Glide.with(context).load(entity.thumbUrl)
                    }
                }).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(imageBackground).thumbnail(0.1f).centerCrop().into(images[index])
                // Names are cleared on every slot before the tapped one gets "tweetImage". A
                // transition started by clickListener therefore finds exactly one view with that
                // name.
                images[index].setOnClickListener { view ->
                    this.images.forEach { it.transitionName = null }
                    view.transitionName = "tweetImage"
                    clickListener(entity, view)
                }
                images[index].setOnLongClickListener {
                    longClickListener(entity)
                    // Returning true marks the long press as consumed.
                    true
                }
            }
        }
    }

    /**
     * Add images from these paths
     */
    fun bindTo(paths: List<String>) {
        // This is the same reset as the tweet version. Images bound from paths get no tap or
        // long-press callbacks.
        images.forEach {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
        if (paths.isEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            // Each path goes into the slot with the same index, using the same Glide options as
            // tweet images.
            paths.forEachIndexed { index, path ->
                images[index].visibility = View.VISIBLE
                Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(imageBackground).thumbnail(0.1f).centerCrop().into(images[index])
            }
        }
    }

}
