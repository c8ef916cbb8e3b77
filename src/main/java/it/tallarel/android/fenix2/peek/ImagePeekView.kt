/*
 * Shows a tweet's image in a peek overlay with a header (screen name and avatar) and four action
 * buttons, and turns a moving pointer into one of those actions. peek() stores the media and
 * tweet, hides the surrounding views and loads the thumbnail with Glide. When the image arrives,
 * it measures the drawn height and places the actions, background and header around it. It then
 * records each button's on-screen bounds, or defers that until isAnimating becomes false. onMove
 * hit-tests those bounds and shows a label toast tagged with the button id, and clear() reads that
 * tag to send a PeekAction through onPeekAction.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.invisible
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint

class ImagePeekView(context: Context,
                    attrs: AttributeSet?) : PeekView(context, attrs) {

    /**
     * Setting true only records the flag. Setting false runs any deferred callback once and then
     * drops it.
     */
    override var isAnimating: Boolean = false
        set(value) {
            field = value
            if (value || pendingOnAnimationEnd == null) return
            pendingOnAnimationEnd!!.invoke()
            pendingOnAnimationEnd = null
        }
    /**
     * Filled by the image target only while an animation is running, and reset to null right after
     * it runs.
     */
    internal var pendingOnAnimationEnd: (() -> Unit)? = null

    private var tweet: Tweet? = null
    private var entity: MediaEntity? = null
    /**
     * The default throws, so this must be assigned before clear() is reached with a tagged toast.
     */
    var onPeekAction: (PeekAction) -> Unit = {
        throw NotImplementedError("onPeekAction not implemented")
    }

    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient()
    private val mentions = FenixApp.database.mentions
    private val tweetStore = FenixApp.database.tweetStore
    private lateinit var actionViews: List<PeekActionView>

    /**
     * A reused buffer for the nine values of the ImageView's 3x3 matrix, refilled on each image
     * load.
     */
    internal val matrixValues = FloatArray(9)
    /**
     * Inflated with this as parent only to get layout params; it is attached in onFinishInflate.
     */
    internal val toast = LayoutInflater.from(context).inflate(R.layout.peek_action_toast, this, false) as TextView
    internal val toastInterpolator = OvershootInterpolator()
    internal val toastBottomMargin = resources.getDimension(R.dimen.peek_toast_bottom_margin)

    private val colorAccent = context.getStyledColor(R.attr.colorAccent)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // This order is the hit-test order in onMove, where the first button containing the point
        // wins.
        actionViews = listOf(
                findViewById(R.id.share) as PeekActionView,
                findViewById(R.id.like) as PeekActionView,
                findViewById(R.id.download) as PeekActionView,
                findViewById(R.id.open) as PeekActionView)

        // Appended after the inflated children, so the toast is drawn above them.
        addView(toast)
        toast.invisible()

        (findViewById(R.id.share) as PeekActionView).label = resources.getString(R.string.share_image)
        (findViewById(R.id.like) as PeekActionView).label = resources.getString(R.string.like_tweet)
        (findViewById(R.id.download) as PeekActionView).label = resources.getString(R.string.download)
        (findViewById(R.id.open) as PeekActionView).label = resources.getString(R.string.open)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Empty bounds contain no point, so no button matches until updateActionsBounds runs
        // again.
        for (it in actionViews) it.clearBounds()
        hideActionToast()
    }

    /**
     * Bounds come from getLocationOnScreen, so x and y must be screen coordinates for a match.
     */
    override fun onMove(x: Int, y: Int) {
        for (actionView in actionViews) {
            if (actionView.onMove(x, y)) {
                showActionToast(actionView.id, actionView.bounds, actionView.label)
                return
            }
        }
        // When the pointer is over no button, hiding the toast also clears its tag, so clear()
        // reports nothing.
        if (toast.isVisible) hideActionToast()
    }

    /**
     * Returns true and dispatches only when the pointer was last over a button. The tag is left as
     * it is here.
     */
    override fun clear(): Boolean {
        if (toast.tag == null) return false
        when (toast.tag) {
            R.id.like -> onPeekAction(PeekAction.LikeTweet(tweet))
            R.id.share -> onPeekAction(PeekAction.ShareImage(entity))
            R.id.download -> onPeekAction(PeekAction.SaveImage(entity))
            R.id.open -> onPeekAction(PeekAction.OpenImage(entity, tweet))
        }
        return true
    }

    /**
     * The tag is updated on every call, but placement and the pop animation run again only when
     * the toast was hidden or the label changed. Sliding within one button therefore does not
     * restart the animation.
     */
    private fun showActionToast(id: Int, bound: Rect, label: String) {
        toast.tag = id
        if (toast.isNotVisible || toast.text != label) {
            toast.text = label
            // Placement waits for pre-draw because the toast's size for the new text is known only
            // after layout. The listener removes itself so it runs once.
            toast.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    toast.viewTreeObserver.removeOnPreDrawListener(this)
                    // For example, with bound.top 1800, toast height 100 and margin 16, y is 1684.
                    toast.y = (bound.top - toast.height - toastBottomMargin)
                    // The toast is centered on the button and then clamped to the range [0, width
                    // - toast width]. With width 1080, toast 300 and center 1000, x is min(850,
                    // 780), which gives 780.
                    toast.x = Math.min(bound.exactCenterX() - (toast.width / 2),
                            width - toast.width.toFloat())
                    toast.x = Math.max(0f, toast.x)
                    toast.scaleX = 0.9f
                    toast.scaleY = 0.9f
                    toast.animate()
                            .setDuration(150)
                            .setInterpolator(toastInterpolator)
                            .scaleX(1f)
                            .scaleY(1f)
                    // Returning true lets this frame draw with the new position.
                    return true
                }
            })
        }
        // Shown right away; the pre-draw listener positions it before the frame appears.
        toast.visible()
    }

    private fun hideActionToast() {
        toast.tag = null
        toast.invisible()
    }

    fun peek(entity: MediaEntity, tweet: Tweet?) {
        this.entity = entity
        this.tweet = tweet
        // These views stay hidden until the new image is measured, so they never show at the
        // previous image's positions.
        findViewById<View>(R.id.actions).invisible()
        findViewById<View>(R.id.contentBackground).gone()
        findViewById<View>(R.id.header).invisible()
        // Header and like state change only for a non-null tweet. A liked tweet gets the accent
        // tint and the undo label; otherwise the tint is cleared.
        tweet?.run {
            (findViewById(R.id.userScreenName) as TextView).text = "@${this.user.screenName}"
            this.user.showProfileImage(context, findViewById(R.id.profileImage) as AvatarView)
            if (this.isFavoritedByMe) {
                (findViewById(R.id.like) as PeekActionView?)?.tint(colorAccent)
                (findViewById(R.id.like) as PeekActionView).label = resources.getString(R.string.undo_like)
            } else {
                (findViewById(R.id.like) as PeekActionView).label = resources.getString(R.string.like_tweet)
                (findViewById(R.id.like) as PeekActionView?)?.clearTint()
            }
        }
        // dontAnimate sets the drawable directly, so the image matrix read in setResource already
        // applies to it.
        Glide.with(context)
            .load(entity.thumbUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .into(object : GlideDrawableImageViewTarget(findViewById(R.id.peekImage) as ImageView?) {
                override fun setResource(resource: GlideDrawable?) {
                    super.setResource(resource)
                    (findViewById(R.id.peekImage) as ImageView).imageMatrix.getValues(matrixValues)
                    // The drawn height is the intrinsic height times the matrix Y scale, centered
                    // in peekImage. For example, with view 1600, intrinsic 800 and scale 1.35, the
                    // drawn height is 1080 and top is 260. The actions go at 1340 and the header
                    // at 260 minus its height.
                    val scaleY = matrixValues[Matrix.MSCALE_Y]
                    val drawableHeight = (findViewById(R.id.peekImage) as ImageView).drawable.intrinsicHeight * scaleY
                    findViewById<View>(R.id.actions).translationY = (findViewById(R.id.peekImage) as ImageView).height / 2 + drawableHeight / 2
                    findViewById<View>(R.id.contentBackground).layoutParams.height = drawableHeight.toInt()
                    val top = ((findViewById(R.id.peekImage) as ImageView).height / 2 - drawableHeight / 2)
                    findViewById<View>(R.id.contentBackground).translationY = top
                    findViewById<View>(R.id.header).translationY = top - findViewById<View>(R.id.header).height
                    findViewById<View>(R.id.actions).visible()
                    findViewById<View>(R.id.contentBackground).visible()
                    findViewById<View>(R.id.header).visible()
                    // Screen positions taken during an animation would be stale, so the capture
                    // waits for isAnimating to turn false.
                    if (isAnimating) {
                        pendingOnAnimationEnd = { updateActionsBounds() }
                    } else {
                        updateActionsBounds()
                    }
                }
            })
    }

    /**
     * Must run after layout and any animation has settled. Until then, onMove matches nothing.
     */
    internal fun updateActionsBounds() {
        for (it in actionViews) it.updateBounds()
    }
}
