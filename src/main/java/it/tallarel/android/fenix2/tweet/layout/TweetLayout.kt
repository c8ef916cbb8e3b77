/*
 * Measures and positions a tweet's byline inside a TweetView: an avatar with an optional verified
 * badge, a right-aligned timestamp with an optional liked marker below it, and the user name and
 * screen name stacked in the space between. measureByline returns the width and height the byline
 * takes, so a subclass can measure its remaining content around it. layoutByline places the same
 * children using their measured sizes and returns where the content below may start. When
 * hasWideContent is true, both methods stretch the byline height to at least the avatar's. The
 * children are looked up by id on the TweetView each time they are read.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView

/**
 * The !! means a layout without one of these ids throws a NullPointerException on first access,
 * unlike likedByMe.
 */
private val TweetView.profileImage: AvatarView get() = findViewById<AvatarView>(R.id.profileImage)!!
private val TweetView.verifiedBadge: ImageView get() = findViewById<ImageView>(R.id.verifiedBadge)!!
private val TweetView.timestamp: TextView get() = findViewById<TextView>(R.id.timestamp)!!
private val TweetView.username: TextView get() = findViewById<TextView>(R.id.username)!!
private val TweetView.userScreenName: TextView get() = findViewById<TextView>(R.id.userScreenName)!!

// Not every tweet layout contains this view
private val TweetView.likedByMe: ImageView? get() = findViewById(R.id.likedByMe)

/**
 * Each subclass handles the parent view's inflate, measure and layout callbacks and decides
 * through hasWideContent how its content sits below the byline.
 */
abstract class TweetLayout(internal val parent: TweetView) {
    abstract fun onFinishInflate()

    abstract fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)

    abstract fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)

    abstract fun hasWideContent(): Boolean

    // Width is used up left to right: the timestamp is measured after the avatar's width is
    // reserved, and the name lines then get only what remains after both. Height grows only from
    // the two name lines. The returned width counts the avatar and timestamp but not the name
    // lines.
    protected fun measureByline(widthMeasureSpec: Int, heightMeasureSpec: Int): Pair<Int, Int> {
        View.MeasureSpec.getSize(widthMeasureSpec)
        var widthUsed = 0
        var heightUsed = 0

        parent.doMeasureChildWithMargins(parent.profileImage, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        widthUsed += parent.profileImage.getMeasuredWidthWithMargins()
        if (parent.verifiedBadge.isVisible) {
            parent.doMeasureChildWithMargins(parent.verifiedBadge, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        }
        parent.doMeasureChildWithMargins(parent.timestamp, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        widthUsed += parent.timestamp.getMeasuredWidthWithMargins()
        parent.doMeasureChildWithMargins(parent.username, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)

        heightUsed += parent.username.getMeasuredHeightWithMargins()
        parent.doMeasureChildWithMargins(parent.userScreenName, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        heightUsed += parent.userScreenName.getMeasuredHeightWithMargins()

        val likedByMe = parent.likedByMe
        if (likedByMe != null && likedByMe.isVisible) {
            parent.doMeasureChildWithMargins(likedByMe, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        }
        if (hasWideContent()) {
            val imageHeight = parent.profileImage.getMeasuredHeightWithMargins()
            if (heightUsed < imageHeight) heightUsed = imageHeight
        }
        return Pair(widthUsed, heightUsed)
    }

    // currentTop is the y where content after the byline may begin; contentLeft and contentWidth
    // describe the column between avatar and timestamp.
    data class BylineLayout(val currentTop: Int, val contentLeft: Int, val contentWidth: Int)

    protected fun layoutByline(left: Int, top: Int, right: Int, bottom: Int): BylineLayout {
        var currentTop = parent.paddingTop
        parent.profileImage.layoutView(parent.paddingLeft, currentTop, parent.profileImage.measuredWidth, parent.profileImage.measuredHeight)
        /**
         * Integer division runs first: a 30 px badge gives 30 / 3 * 2 = 20, so it starts 20 px
         * inside the avatar's edge and sticks out 10 px; 31 px also gives 20.
         */
        if (parent.verifiedBadge.isVisible) {
            // The badge overlaps the bottom-right corner of the avatar
            parent.verifiedBadge.layoutView(
                parent.profileImage.right - parent.verifiedBadge.measuredWidth / 3 * 2,
                parent.profileImage.bottom - parent.verifiedBadge.measuredHeight / 3 * 2,
                parent.verifiedBadge.measuredWidth, parent.verifiedBadge.measuredHeight
            )
        }
        /**
         * The x is counted from the view's own width (right - left), not the absolute right edge,
         * so the timestamp sits flush against the right padding.
         */
        parent.timestamp.layoutView(
            right - left - parent.paddingRight - parent.timestamp.getMeasuredWidthWithMargins(), currentTop,
            parent.timestamp.measuredWidth, parent.timestamp.measuredHeight
        )
        val likedByMe = parent.likedByMe
        if (likedByMe != null && likedByMe.isVisible) {
            likedByMe.layoutView(right - left - parent.paddingRight - likedByMe.getMeasuredWidthWithMargins(),
                currentTop + parent.timestamp.getHeightWithMargins(),
                likedByMe.measuredWidth, likedByMe.measuredHeight)
        }

        /**
         * Example: width 400, paddingLeft 16 and an avatar of 56 with margins give contentLeft 72;
         * a timestamp of 40 plus paddingRight 16 gives contentRight 56, leaving contentWidth 272.
         */
        val contentLeft = parent.profileImage.getWidthWithMargins() + parent.paddingLeft
        val contentRight = parent.timestamp.getWidthWithMargins() + parent.paddingRight
        val contentWidth = right - left - contentLeft - contentRight
        parent.username.layoutView(contentLeft, currentTop, contentWidth, parent.username.measuredHeight)
        currentTop += parent.username.getHeightWithMargins()

        parent.userScreenName.layoutView(contentLeft, currentTop, contentWidth, parent.userScreenName.measuredHeight)
        currentTop += parent.userScreenName.getHeightWithMargins()

        /**
         * This keeps wide content from starting above the avatar's bottom edge when the two name
         * lines are shorter than the avatar.
         */
        if (hasWideContent()) {
            val imageHeight = parent.paddingTop + parent.profileImage.getMeasuredHeightWithMargins()
            if (currentTop < imageHeight) currentTop = imageHeight
        }
        return BylineLayout(currentTop, contentLeft, contentWidth)
    }
}
