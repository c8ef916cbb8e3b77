/*
 * Shows a square thumbnail for the first video-like media entity of a tweet, with a translucent
 * dark tint and a centered play or YouTube icon on top. The three children are created in code,
 * and the order of the addView calls sets their stacking. bindTo chooses the entity, loads its
 * thumbnail with Glide and sets the icon. It also wires clicks to the public listener properties,
 * and hides the whole view when the tweet has no such entity.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.VineLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class VideoLayout(context: Context?, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val thumbnail = ImageView(context)
    private val overlay = View(context)
    private val overlayIcon = LayoutInflater.from(context).inflate(R.layout.video_layout_overlay, this, false) as ImageView
    /**
     * Both default to no-ops. The click handlers set in bindTo read these properties when the user
     * taps, so assigning them after bindTo still takes effect.
     */
    var clickListener: (MediaEntity) -> Unit = {}
    var longClickListener: (MediaEntity) -> Unit = {}
    private val previewBackground = ContextCompat.getDrawable(context, R.drawable.background_media_preview)


    init {
        // The overlay is a translucent dark tint that darkens the thumbnail so the icon stands
        // out.
        overlay.setBackgroundColor(Color.parseColor("#22000000"))

        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbnail)
        addView(overlay)
        // The children are added in this order, so the icon is drawn above the overlay and the
        // overlay above the thumbnail.
        addView(overlayIcon)
    }

    override fun generateLayoutParams(attrs: AttributeSet?)
            = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams()
            = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children are measured as a square based on the available width
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is taken from the width spec on purpose: the thumbnail and overlay are forced
        // into a width-by-width square. The view's own size still comes from super.onMeasure.
        val height = MeasureSpec.getSize(widthMeasureSpec)

        measureChild(thumbnail, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        measureChild(overlay, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // The icon gets AT_MOST specs, so it keeps its own size but never grows beyond the square.
        measureChildWithMargins(overlayIcon, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val centerLeft = 0
        val centerTop = 0
        val centerRight = r - l
        val centerBottom = b - t

        // The thumbnail and overlay fill the view's own bounds in local coordinates, starting at
        // 0,0.
        thumbnail.layout(centerLeft, centerTop,
                centerRight - centerLeft, centerBottom - centerTop)
        overlay.layout(centerLeft, centerTop, centerRight - centerLeft, centerBottom - centerTop)

        val iconHeight = overlayIcon.measuredHeight
        val iconWidth = overlayIcon.measuredWidth
        // The icon is centered with integer division. For a 300px width and a 48px icon, the left
        // edge is (300 - 48) / 2 = 126.
        val iconLeft = centerLeft + (centerRight - centerLeft - iconWidth) / 2
        val iconTop = centerTop + (centerBottom - centerTop - iconHeight) / 2
        overlayIcon.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight)
    }

    fun bindTo(tweet: Tweet) {
        // This takes the first entity of any of the four video kinds. A null entity list or no
        // match gives null.
        val videoEntity = tweet.mediaEntities?.find {
            it is MediaEntity.Gif || it is MediaEntity.Video || it is MediaEntity.Vine || it is MediaEntity.Youtube
        }

        if (videoEntity == null) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            thumbnail.visibility = View.VISIBLE

            val glide = Glide.with(context)
            // Vine thumbnails go through VineLoader; every other kind uses Glide's default
            // loading. The preview background is shown until the image arrives.
            if (videoEntity is MediaEntity.Vine) {
                glide.using(VineLoader())
                        .load(videoEntity.thumbUrl)
                        .placeholder(previewBackground)
                        .centerCrop()
                        .into(thumbnail)
            } else {
                glide.load(videoEntity.thumbUrl)
                        .placeholder(previewBackground)
                        .centerCrop()
                        .into(thumbnail)
            }

            // Only YouTube gets its own icon; every other kind falls back to the play icon.
            val overlayIconResId = when (videoEntity) {
                is MediaEntity.Vine -> R.drawable.ic_play
                is MediaEntity.Gif -> R.drawable.ic_play
                is MediaEntity.Video -> R.drawable.ic_play
                is MediaEntity.Youtube -> R.drawable.ic_youtube
                else -> R.drawable.ic_play
            }
            overlayIcon.setImageResource(overlayIconResId)

            val entity = videoEntity
            // The captured entity is the one bound here, so a later bindTo replaces both listeners
            // with ones for the new entity.
            setOnClickListener { clickListener(entity) }
            setOnLongClickListener {
                longClickListener(entity)
                // Returning true consumes the long press, so no regular click follows it.
                true
            }
        }
    }


}
