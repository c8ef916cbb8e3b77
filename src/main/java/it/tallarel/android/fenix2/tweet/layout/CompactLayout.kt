/*
 * Lays out a tweet row in compact form, with the byline on top, a text column at the left and a
 * square image or video thumbnail toward the right edge, and the actions and bottom padding
 * spanning the full width underneath. CompactLayout serves as TweetView's TweetLayout.
 * onFinishInflate first resizes the thumbnails and the web-preview image, then onMeasure and
 * onLayout walk the same children in nearly the same order. onMeasure takes the thumbnail width
 * away from the text column's available width, and onLayout works out that column's width again
 * from the thumbnail's measured width with margins. Both methods let the row grow to the taller of
 * the two columns before placing the full-width views.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.dpToPixel

/**
 * Each step reaches the row's children through parent and the private getters below, and hands
 * measuring back to parent through doMeasureChildWithMargins and doSetMeasuredDimension.
 */
class CompactLayout(parent: TweetView) : TweetLayout(parent) {
    override fun hasWideContent() = true

    /**
     * Makes images and video squares whose side is the compact images height, with a
     * normal-spacing start margin. getDimension gives float pixels and toInt truncates, so a 72.6
     * px value becomes 72.
     */
    override fun onFinishInflate() {
        val imageHeight = parent.resources.getDimension(R.dimen.tweet_row_compact_images_height).toInt()
        val marginSize = parent.resources.getDimension(R.dimen.spacing_normal).toInt()

        (parent.images.layoutParams as ViewGroup.MarginLayoutParams).apply {
            height = imageHeight
            width = imageHeight
            marginStart = marginSize
        }
        (parent.video.layoutParams as ViewGroup.MarginLayoutParams).apply {
            height = imageHeight
            width = imageHeight
            marginStart = marginSize
        }
        // The preview image is looked up as nullable and changed through safe calls, so a preview
        // without an R.id.image child is left alone. Otherwise it gets at least 50 dp of height
        // and a fixed 60 dp width, in whole pixels.
        val webPreviewImage = parent.webPreview.findViewById<View?>(R.id.image)
        webPreviewImage?.minimumHeight = parent.context.dpToPixel(50).toInt()
        webPreviewImage?.layoutParams?.width = parent.context.dpToPixel(60).toInt()
    }

    /**
     * Sums heights from top to bottom and passes each child the height used so far. The reported
     * width is always the full size from widthMeasureSpec, whatever the children need.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // Only the byline height is used below, as the starting offset for both the thumbnail
        // column and the text column.
        val (bylineWidth, bylineHeight) = measureByline(widthMeasureSpec, heightMeasureSpec)

        // mediaHeight starts from the same byline height as contentHeight, so the two column
        // totals can be compared directly later.
        var mediaHeight = bylineHeight
        var mediaWidth = 0

        if (parent.images.isVisible) {
            // Media widths build up in mediaWidth, which later becomes widthUsed for the text
            // column, so the text is measured narrower by the thumbnail's width plus margins.
            parent.doMeasureChildWithMargins(parent.images, widthMeasureSpec, mediaWidth, heightMeasureSpec, mediaHeight)
            mediaHeight += parent.images.getMeasuredHeightWithMargins()
            mediaWidth += parent.images.getMeasuredWidthWithMargins()
        }

        // The video is measured with the images' width as widthUsed and adds to both totals, so if
        // both were visible, both would count toward the height and the width.
        if (parent.video.isVisible) {
            parent.doMeasureChildWithMargins(parent.video, widthMeasureSpec, mediaWidth, heightMeasureSpec, mediaHeight)
            mediaHeight += parent.video.getMeasuredHeightWithMargins()
            mediaWidth += parent.video.getMeasuredWidthWithMargins()
        }

        // contentWidth is fixed here, so every text-column child gets the same widthUsed. For
        // example, an 80 px thumbnail with a 16 px start margin gives widthUsed 96, leaving text
        // children 96 px less than the row.
        val contentWidth = mediaWidth
        var contentHeight = bylineHeight

        // Each text-column child passes the running contentHeight as heightUsed and then adds its
        // own height. inReplyTo, webPreview, tweetAction and bottomPadding are null-checked
        // because the row may lack those ids.
        if (parent.inReplyTo != null && parent.inReplyTo.isVisible) {
            parent.doMeasureChildWithMargins(parent.inReplyTo, widthMeasureSpec, contentWidth, heightMeasureSpec, contentHeight)
            contentHeight += parent.inReplyTo.getMeasuredHeightWithMargins()
        }

        if (parent.text.isVisible) {
            parent.doMeasureChildWithMargins(parent.text, widthMeasureSpec, contentWidth, heightMeasureSpec, contentHeight)
            contentHeight += parent.text.getMeasuredHeightWithMargins()
        }

        if (parent.quotedTweet.isVisible) {
            parent.doMeasureChildWithMargins(parent.quotedTweet, widthMeasureSpec, contentWidth, heightMeasureSpec, contentHeight)
            contentHeight += parent.quotedTweet.getMeasuredHeightWithMargins()
        }
        if (parent.retweetedBy.isVisible) {
            parent.doMeasureChildWithMargins(parent.retweetedBy, widthMeasureSpec, contentWidth, heightMeasureSpec, contentHeight)
            contentHeight += parent.retweetedBy.getMeasuredHeightWithMargins()
        }
        if (parent.webPreview != null && parent.webPreview.isVisible) {
            parent.doMeasureChildWithMargins(parent.webPreview, widthMeasureSpec, contentWidth, heightMeasureSpec, contentHeight)
            contentHeight += parent.webPreview.getMeasuredHeightWithMargins()
        }

        // The row must clear both columns. With a 40 px byline, 30 px of text and an 80 px
        // thumbnail, contentHeight is 70 and mediaHeight is 120, so contentHeight becomes 120.
        if (contentHeight <= mediaHeight) {
            contentHeight = mediaHeight
        }

        // Actions and bottom padding pass widthUsed 0 because they span below both columns. The
        // bottom padding view is measured whenever it exists, even if it is not visible.
        if (parent.tweetAction != null && parent.tweetAction.isVisible) {
            parent.doMeasureChildWithMargins(parent.tweetAction, widthMeasureSpec, 0, heightMeasureSpec, contentHeight)
            contentHeight += parent.tweetAction.getMeasuredHeightWithMargins()
        }
        if (parent.bottomPadding != null){
            parent.doMeasureChildWithMargins(parent.bottomPadding, widthMeasureSpec, 0, heightMeasureSpec, contentHeight)
            contentHeight += parent.bottomPadding.getMeasuredHeightWithMargins()
        }


        // The row's own top and bottom padding is added once, just before the measured size is
        // set.
        contentHeight += parent.paddingTop + parent.paddingBottom
        parent.doSetMeasuredDimension(measuredWidth, contentHeight)
    }

    /**
     * Places children from their measured sizes and tracks two tops: currentTop for the text
     * column and imagesHeight for the thumbnail column. The full-width views then start below
     * whichever is lower.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // layoutByline places the byline and returns its bottom edge, where both columns start.
        val (bylineBottom, contentLeft) = layoutByline(left, top, right, bottom)

        var currentTop = bylineBottom
        val textWidth: Int
        // The text column loses one thumbnail's width with margins, taking images over video when
        // images are visible. Bounds 400 wide, paddings of 16 and a 96 px thumbnail give textWidth
        // 400 − 32 − 96 = 272.
        val hasLeading = parent.images.isVisible || parent.video.isVisible
        if (hasLeading) {
            textWidth = right - left - parent.paddingRight - parent.paddingLeft -
                    (if (parent.images.isVisible) parent.images else parent.video).getMeasuredWidthWithMargins()
        } else {
            textWidth = right - left - parent.paddingRight - parent.paddingLeft
        }
        // imagesHeight starts at the byline bottom like currentTop, so the two columns can be
        // compared at the end.
        var imagesHeight = currentTop
        if (parent.images.isVisible) {
            // x is the inner right edge minus the thumbnail's width with margins. It uses right −
            // left, so it is relative to the row; with the numbers above it is 400 − 16 − 96 =
            // 288.
            parent.images.layoutView(right - left - parent.paddingEnd - parent.images.getMeasuredWidthWithMargins(), currentTop,
                    parent.images.measuredWidth, parent.images.measuredHeight)
            imagesHeight += parent.images.getHeightWithMargins()
        }
        if (parent.video.isVisible) {
            parent.video.layoutView(right - left - parent.paddingEnd - parent.video.getMeasuredWidthWithMargins(), currentTop,
                    parent.video.measuredWidth, parent.video.measuredHeight)
            imagesHeight += parent.video.getHeightWithMargins()
        }

        // inReplyTo keeps its own measured width from paddingStart, while the other text-column
        // views are stretched to textWidth from paddingLeft.
        if (parent.inReplyTo != null && parent.inReplyTo.isVisible) {
            parent.inReplyTo.layoutView(parent.paddingStart, currentTop,
                    parent.inReplyTo.measuredWidth,
                    parent.inReplyTo.measuredHeight)
            currentTop += parent.inReplyTo.getHeightWithMargins()
        }

        if (parent.text.isVisible) {
            parent.text.layoutView(parent.paddingLeft, currentTop, textWidth,
                    parent.text.measuredHeight)
            currentTop += parent.text.getHeightWithMargins()
        }
        if (parent.quotedTweet.isVisible) {
            parent.quotedTweet.layoutView(parent.paddingLeft, currentTop, textWidth,
                    parent.quotedTweet.measuredHeight)
            currentTop += parent.quotedTweet.getHeightWithMargins()
        }
        if (parent.webPreview != null && parent.webPreview.isVisible) {
            parent.webPreview.layoutView(parent.paddingLeft, currentTop, textWidth,
                    parent.webPreview.measuredHeight)
            currentTop += parent.webPreview.getHeightWithMargins()
        }

        if (parent.retweetedBy.isVisible) {
            parent.retweetedBy.layoutView(parent.paddingLeft, currentTop, textWidth,
                    parent.retweetedBy.measuredHeight)
            currentTop += parent.retweetedBy.getHeightWithMargins()
        }

        // Same rule as in onMeasure: the full-width views start under the thumbnail when it is
        // taller than the text column.
        if (currentTop <= imagesHeight) {
            currentTop = imagesHeight
        }

        // The actions and bottom padding sit below both columns, so they get the full inner width
        // rather than textWidth.
        val fullWidth = right - left - parent.paddingRight - parent.paddingLeft
        if (parent.tweetAction != null && parent.tweetAction.isVisible) {
            parent.tweetAction.layoutView(parent.paddingLeft, currentTop, fullWidth,
                    parent.tweetAction.measuredHeight)
            currentTop += parent.tweetAction.getHeightWithMargins()
        }
        // As in onMeasure, the bottom padding view is placed whenever it exists, whatever its
        // visibility.
        if (parent.bottomPadding != null) {
            parent.bottomPadding.layoutView(parent.paddingStart, currentTop, fullWidth,
                    parent.bottomPadding.measuredHeight)
            currentTop += parent.bottomPadding.getHeightWithMargins()
        }
    }
}

// Child views of the tweet row, looked up by id on each access
private val TweetView.images get() = findViewById<ImageLayout>(R.id.images)
private val TweetView.video get() = findViewById<VideoLayout>(R.id.video)
/**
 * The return types pick each child's class, so callers can use ImageLayout, VideoLayout or
 * LinearLayout members without casting.
 */
private val TweetView.inReplyTo get() = findViewById<LinearLayout>(R.id.inReplyTo)
private val TweetView.text get() = findViewById<ClickableTextView>(R.id.text)
private val TweetView.quotedTweet get() = findViewById<View>(R.id.quotedTweet)
private val TweetView.retweetedBy get() = findViewById<View>(R.id.retweetedBy)
private val TweetView.webPreview get() = findViewById<View>(R.id.webPreview)
private val TweetView.tweetAction get() = findViewById<LinearLayout>(R.id.tweetAction)
private val TweetView.bottomPadding get() = findViewById<View>(R.id.bottomPadding)
