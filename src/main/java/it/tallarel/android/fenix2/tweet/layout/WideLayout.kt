/*
 * Lays out a tweet row by stacking its optional parts in one column under the byline, with images
 * and video stretched to the row's full width. onFinishInflate fixes the media height once.
 * onMeasure then walks the visible children top to bottom, adding each one's height with margins
 * to a running total. onLayout repeats the walk and places each child at that running offset. Both
 * passes share the byline helpers of TweetLayout, and the bottomPadding view is used only when
 * neither images nor video is visible.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.LinearLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView

class WideLayout(parent: TweetView) : TweetLayout(parent) {
    override fun hasWideContent() = true

    /**
     * Images and video both get the same fixed height from one dimension resource, written into
     * their layout params. This runs once after inflation, so every later measure pass sees that
     * height instead of a content-driven one.
     */
    override fun onFinishInflate() {
        parent.findViewById<ImageLayout>(R.id.images).layoutParams.height = parent.resources.getDimension(R.dimen.tweet_row_wide_images_height).toInt()
        parent.findViewById<VideoLayout>(R.id.video).layoutParams.height = parent.resources.getDimension(R.dimen.tweet_row_wide_images_height).toInt()
    }

    /**
     * The byline height seeds the running total, so each child below is measured with the space
     * above it already counted as used height. The order of the checks does not change the final
     * sum, but each child sees a different used height depending on where it sits in the sequence.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val (bylineWidth, bylineHeight) = measureByline(widthMeasureSpec, heightMeasureSpec)

        // Stays 0 throughout: nothing sits beside the stacked children, so each one is offered the
        // full width spec.
        var usedWidth = 0
        var usedHeight = bylineHeight

        // The null checks here and for tweetAction, webPreview and bottomPadding let a row that
        // lacks those views still measure. text, quotedTweet, retweetedBy, images and video are
        // looked up without such a check.
        if (parent.findViewById<LinearLayout>(R.id.inReplyTo) != null && isVisible(parent.findViewById<LinearLayout>(R.id.inReplyTo))) {
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.inReplyTo), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<LinearLayout>(R.id.inReplyTo).getMeasuredHeightWithMargins()
        }

        if (isVisible(parent.findViewById<ClickableTextView>(R.id.text))) {
            parent.doMeasureChildWithMargins(parent.findViewById<ClickableTextView>(R.id.text), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<ClickableTextView>(R.id.text).getMeasuredHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.quotedTweet))) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.quotedTweet), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<View>(R.id.quotedTweet).getMeasuredHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.retweetedBy))) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.retweetedBy), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<View>(R.id.retweetedBy).getMeasuredHeightWithMargins()
        }

        if (parent.findViewById<LinearLayout>(R.id.tweetAction) != null && isVisible(parent.findViewById<LinearLayout>(R.id.tweetAction))) {
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.tweetAction), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<LinearLayout>(R.id.tweetAction).getMeasuredHeightWithMargins()
        }

        if (parent.findViewById<View>(R.id.webPreview) != null && isVisible(parent.findViewById<View>(R.id.webPreview))) {
            parent.doMeasureChildWithMargins(parent.findViewById<View>(R.id.webPreview), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<View>(R.id.webPreview).getMeasuredHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.images))) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.images), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<ImageLayout>(R.id.images).getMeasuredHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.video))) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.video), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<VideoLayout>(R.id.video).getMeasuredHeightWithMargins()
        }

        // This spacer only counts when both media views are hidden, so a row never ends with media
        // and the spacer together. The same condition is repeated in onLayout, and the two must
        // stay in step or the laid-out height will differ from the measured one.
        if (parent.findViewById<View>(R.id.bottomPadding) != null && isNotVisible(parent.findViewById<ImageLayout>(R.id.images)) && isNotVisible(parent.findViewById<VideoLayout>(R.id.video))) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.bottomPadding), widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            usedHeight += parent.findViewById<View>(R.id.bottomPadding).getMeasuredHeightWithMargins()
        }

        // Padding is added only once, here at the end. For example, byline 120 + text 200 + images
        // 400 gives usedHeight 720, and with 16 px of top and bottom padding the desired height is
        // 752. The width is taken straight from the spec size whatever its mode.
        val desiredHeight = usedHeight + parent.paddingTop + parent.paddingBottom
        parent.doSetMeasuredDimension(widthSize, desiredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // bylineBottom starts where the byline ends and moves down as each visible child is
        // placed, acting as the y cursor. contentLeft comes from the byline helper and is used
        // only for bottomPadding.
        var (bylineBottom, contentLeft) = layoutByline(left, top, right, bottom)
        // This is the inner width between the paddings: a 1080 px row with 32 px on each side
        // gives 1016 for the text-like children.
        val width = right - left - (parent.paddingRight + parent.paddingLeft)

        if (parent.findViewById<LinearLayout>(R.id.inReplyTo) != null && isVisible(parent.findViewById<LinearLayout>(R.id.inReplyTo))) {
            // inReplyTo keeps its own measured width, while the children below it are stretched to
            // the inner width.
            parent.findViewById<LinearLayout>(R.id.inReplyTo).layoutView(parent.paddingLeft, bylineBottom, parent.findViewById<LinearLayout>(R.id.inReplyTo).measuredWidth, parent.findViewById<LinearLayout>(R.id.inReplyTo).measuredHeight)
            bylineBottom += parent.findViewById<LinearLayout>(R.id.inReplyTo).getHeightWithMargins()
        }

        if (isVisible(parent.findViewById<ClickableTextView>(R.id.text))) {
            parent.findViewById<ClickableTextView>(R.id.text).layoutView(parent.paddingLeft, bylineBottom, width, parent.findViewById<ClickableTextView>(R.id.text).measuredHeight)
            bylineBottom += parent.findViewById<ClickableTextView>(R.id.text).getHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.quotedTweet))) {
            parent.findViewById<View>(R.id.quotedTweet).layoutView(parent.paddingLeft, bylineBottom, width, parent.findViewById<View>(R.id.quotedTweet).measuredHeight)
            bylineBottom += parent.findViewById<View>(R.id.quotedTweet).getHeightWithMargins()
        }

        // webPreview is placed before retweetedBy and tweetAction here, whereas onMeasure handles
        // it after them. The total height is the same, but the on-screen order follows this
        // method.
        if (parent.findViewById<View>(R.id.webPreview) != null && isVisible(parent.findViewById(R.id.webPreview))) {
            parent.findViewById<View>(R.id.webPreview).layoutView(parent.paddingLeft, bylineBottom, width, parent.findViewById<View>(R.id.webPreview).measuredHeight)
            bylineBottom += parent.findViewById<View>(R.id.webPreview).getHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.retweetedBy))) {
            parent.findViewById<View>(R.id.retweetedBy).layoutView(parent.paddingLeft, bylineBottom, width, parent.findViewById<View>(R.id.retweetedBy).measuredHeight)
            bylineBottom += parent.findViewById<View>(R.id.retweetedBy).getHeightWithMargins()
        }

        if (parent.findViewById<LinearLayout>(R.id.tweetAction) != null && isVisible(parent.findViewById<LinearLayout>(R.id.tweetAction))) {
            parent.findViewById<LinearLayout>(R.id.tweetAction).layoutView(parent.paddingLeft, bylineBottom, width, parent.findViewById<LinearLayout>(R.id.tweetAction).measuredHeight)
            bylineBottom += parent.findViewById<LinearLayout>(R.id.tweetAction).getHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.images))) {
            // Media starts at x = 0 and spans right - left, ignoring the horizontal padding, so in
            // the 1080 px example it is 1080 wide rather than 1016.
            parent.findViewById<ImageLayout>(R.id.images).layoutView(0, bylineBottom, right - left, parent.findViewById<ImageLayout>(R.id.images).measuredHeight)
            bylineBottom += parent.findViewById<ImageLayout>(R.id.images).getHeightWithMargins()
        }

        if (isVisible(parent.findViewById(R.id.video))) {
            parent.findViewById<VideoLayout>(R.id.video).layoutView(0, bylineBottom, right - left, parent.findViewById<VideoLayout>(R.id.video).measuredHeight)
            bylineBottom += parent.findViewById<VideoLayout>(R.id.video).getHeightWithMargins()
        }

        if (parent.findViewById<View>(R.id.bottomPadding) != null && isNotVisible(parent.findViewById<ImageLayout>(R.id.images)) && isNotVisible(parent.findViewById<VideoLayout>(R.id.video))) {
            // The spacer starts at contentLeft rather than paddingLeft, and it moves the cursor
            // one last time even though no later child uses it.
            parent.findViewById<View>(R.id.bottomPadding).layoutView(contentLeft, bylineBottom, width, parent.findViewById<View>(R.id.bottomPadding).measuredHeight)
            bylineBottom += parent.findViewById<View>(R.id.bottomPadding).getHeightWithMargins()
        }
    }
}
