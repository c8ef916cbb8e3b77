/*
 * Stacks a tweet's parts in one column below the byline, for a TweetView that hands its measure
 * and layout passes to this class. onMeasure gets the byline size from the inherited
 * measureByline, then measures each present and visible child at y and adds its measured height
 * plus margins to y. It then sets the parent's size to that sum plus vertical padding. onLayout
 * starts y at the byline bottom returned by layoutByline and places the children at contentLeft,
 * advancing y by their laid-out heights.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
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

/**
 * Keeps no state of its own; every view it sizes or places is read from parent by id on each pass.
 */
class RegularLayout(parent: TweetView): TweetLayout(parent) {
    /**
     * Returns false whichever children are visible.
     */
    override fun hasWideContent(): Boolean {
        return false
    }

    /**
     * Left empty: no child references are cached here, since both passes call findViewById
     * themselves.
     */
    override fun onFinishInflate() {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The byline is measured first because its width sets contentWidth and its height is where
        // the column starts. y then counts the height used so far without the parent's padding,
        // which is added only at the end.
        val (bylineWidth, bylineHeight) = measureByline(widthMeasureSpec, heightMeasureSpec)
        var y = bylineHeight
        val timestamp: TextView = parent.findViewById(R.id.timestamp)
        // Views typed nullable may be absent from the parent's hierarchy and are skipped when
        // null; the others are used without a null check.
        val inReplyTo: LinearLayout? = parent.findViewById(R.id.inReplyTo)
        val text: ClickableTextView = parent.findViewById(R.id.text)
        val quotedTweet: View = parent.findViewById(R.id.quotedTweet)
        val webPreview: View? = parent.findViewById(R.id.webPreview)
        val images: ImageLayout = parent.findViewById(R.id.images)
        val retweetedBy: View = parent.findViewById(R.id.retweetedBy)
        val tweetAction: LinearLayout? = parent.findViewById(R.id.tweetAction)
        val video: VideoLayout = parent.findViewById(R.id.video)
        val bottomPadding: View? = parent.findViewById(R.id.bottomPadding)
        // Content is narrower than the byline by the timestamp column: a bylineWidth of 600 and a
        // timestamp of 120 with margins leave 480.
        val contentWidth = bylineWidth - timestamp.getMeasuredWidthWithMargins()
        // Each step measures one child with y as the height already taken, then adds its measured
        // height and margins; a child that is not visible adds nothing. For example, a byline of
        // 60, text of 100 with margins and images of 300 give y = 460.
        if (inReplyTo != null && inReplyTo.isVisible()) {
            parent.doMeasureChildWithMargins(inReplyTo, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += inReplyTo.getMeasuredHeightWithMargins()
        }
        if (text.isVisible()) {
            parent.doMeasureChildWithMargins(text, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += text.getMeasuredHeightWithMargins()
        }
        if (quotedTweet.isVisible()) {
            parent.doMeasureChildWithMargins(quotedTweet, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += quotedTweet.getMeasuredHeightWithMargins()
        }
        if (retweetedBy.isVisible()) {
            parent.doMeasureChildWithMargins(retweetedBy, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += retweetedBy.getMeasuredHeightWithMargins()
        }
        if (tweetAction != null && tweetAction.isVisible()) {
            parent.doMeasureChildWithMargins(tweetAction, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += tweetAction.getMeasuredHeightWithMargins()
        }
        if (webPreview != null && webPreview.isVisible()) {
            parent.doMeasureChildWithMargins(webPreview, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += webPreview.getMeasuredHeightWithMargins()
        }
        if (images.isVisible()) {
            parent.doMeasureChildWithMargins(images, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += images.getMeasuredHeightWithMargins()
        }
        if (video.isVisible()) {
            parent.doMeasureChildWithMargins(video, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += video.getMeasuredHeightWithMargins()
        }
        // bottomPadding is measured whenever it exists, without the visibility check the other
        // children get.
        if (bottomPadding != null) {
            parent.doMeasureChildWithMargins(bottomPadding, widthMeasureSpec, contentWidth, heightMeasureSpec, y)
            y += bottomPadding.getMeasuredHeightWithMargins()
        }
        // With paddingTop 16, y 460 and paddingBottom 16 the height is 492. The width is the spec
        // size as is, whatever the children measured.
        val totalHeight = parent.paddingTop + y + parent.paddingBottom
        parent.doSetMeasuredDimension(width, totalHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // layoutByline places the byline and returns where content begins: y from its bottom, x
        // from contentLeft.
        val (bylineBottom, contentLeft, bylineWidth) = layoutByline(left, top, right, bottom)
        var y = bylineBottom
        val inReplyTo: LinearLayout? = parent.findViewById(R.id.inReplyTo)
        val text: ClickableTextView = parent.findViewById(R.id.text)
        val quotedTweet: View = parent.findViewById(R.id.quotedTweet)
        val webPreview: View? = parent.findViewById(R.id.webPreview)
        val images: ImageLayout = parent.findViewById(R.id.images)
        val retweetedBy: View = parent.findViewById(R.id.retweetedBy)
        val tweetAction: LinearLayout? = parent.findViewById(R.id.tweetAction)
        val video: VideoLayout = parent.findViewById(R.id.video)
        val bottomPadding: View? = parent.findViewById(R.id.bottomPadding)
        // Children start at x = contentLeft and run to the right padding: a width of 1080 with
        // contentLeft 200 and paddingRight 32 gives 848.
        val contentWidth = right - left - contentLeft - parent.paddingRight
        // inReplyTo keeps its measured width, while the children below are stretched to
        // contentWidth. Each child advances y by its height after layout plus margins.
        if (inReplyTo != null && inReplyTo.isVisible()) {
            inReplyTo.layoutView(contentLeft, y, inReplyTo.measuredWidth, inReplyTo.measuredHeight)
            y += inReplyTo.getHeightWithMargins()
        }
        if (text.isVisible()) {
            text.layoutView(contentLeft, y, contentWidth, text.measuredHeight)
            y += text.getHeightWithMargins()
        }
        if (quotedTweet.isVisible()) {
            quotedTweet.layoutView(contentLeft, y, contentWidth, quotedTweet.measuredHeight)
            y += quotedTweet.getHeightWithMargins()
        }
        if (webPreview != null && webPreview.isVisible()) {
            webPreview.layoutView(contentLeft, y, contentWidth, webPreview.measuredHeight)
            y += webPreview.getHeightWithMargins()
        }
        if (retweetedBy.isVisible()) {
            retweetedBy.layoutView(contentLeft, y, contentWidth, retweetedBy.measuredHeight)
            y += retweetedBy.getHeightWithMargins()
        }
        if (tweetAction != null && tweetAction.isVisible()) {
            tweetAction.layoutView(contentLeft, y, contentWidth, tweetAction.measuredHeight)
            y += tweetAction.getHeightWithMargins()
        }
        if (images.isVisible()) {
            images.layoutView(contentLeft, y, contentWidth, images.measuredHeight)
            y += images.getHeightWithMargins()
        }
        if (video.isVisible()) {
            video.layoutView(contentLeft, y, contentWidth, video.measuredHeight)
            y += video.getHeightWithMargins()
        }
        // As in onMeasure, bottomPadding is placed whenever it is present, and the final y is not
        // used after this step.
        if (bottomPadding != null) {
            bottomPadding.layoutView(contentLeft, y, contentWidth, bottomPadding.measuredHeight)
            y += bottomPadding.getHeightWithMargins()
        }
    }
}
