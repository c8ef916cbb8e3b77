package it.tallarel.android.fenix2.peek

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.oncePreDraw
import timber.log.Timber

/**
 * The overlay with the media preview. Everything is created dynamically, using only a contentView
 * to perform layout and coordinate calculations.
 */
class PeekLayout(context: Context) {

    /**
     * Inflated without a parent, so the layout root's own params are dropped; lp supplies
     * MATCH_PARENT when the view is added.
     */
    private val imagePeekView: ImagePeekView = LayoutInflater.from(context).inflate(R.layout.peek_image, null)
            as ImagePeekView
    private val userPeekView: UserProfilePeekView = LayoutInflater.from(context).inflate(R.layout.peek_user, null)
            as UserProfilePeekView
    private val videoPeekView: VideoPeekView = LayoutInflater.from(context).inflate(R.layout.peek_video, null)
            as VideoPeekView
    private val overlayView: View = View(context)
    /**
     * The context must be an Activity, or construction fails with a ClassCastException.
     */
    private val contentView: FrameLayout = (context as Activity).findViewById(android.R.id.content)
    /**
     * The window's top view, so the overlay and previews also cover the area outside contentView.
     */
    private val rootView: ViewGroup = contentView.rootView as ViewGroup
    private val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    /**
     * The setter hands the callback to imagePeekView only.
     */
    var onPeekAction: (PeekAction) -> Unit = { throw NotImplementedError("onPeekAction not implemented") }
        set(value) {
            imagePeekView.onPeekAction = value
        }

    private var isPeeking = false
    private var maxY = 0
    private var minY = 0
    private var currentPeekView: PeekView? = null
    /**
     * Reads interpolator when invoked, not when declared, so it must not run before construction
     * finishes.
     */
    private val peekAnimation = { view: View ->
        if (view is PeekView) {
            Timber.d("Animating peek view " + view)
            // Starts at 90% and overshoots back to full size over 150 ms.
            view.scaleX = 0.9f
            view.scaleY = 0.9f
            view.isAnimating = true
            view.animate().setDuration(150).setInterpolator(interpolator).withEndAction {
                view.isAnimating = false
            }.scaleX(1f).scaleY(1f)
        }
        Unit
    }
    private val interpolator = OvershootInterpolator()

    init {
        overlayView.setBackgroundColor(Color.parseColor("#bb000000"))
        // contentView's position in the window is known only after layout, so offsets are read on
        // the first pre-draw.
        contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

            override fun onPreDraw(): Boolean {
                // Removed on first call; running again would add the offsets to the padding a
                // second time.
                contentView.viewTreeObserver.removeOnPreDrawListener(this)

                val coords = intArrayOf(-1, -1)
                contentView.getLocationInWindow(coords)

                minY = coords[1]
                // Space below contentView. Example: root height 1920, top 72, content height 1728
                // gives maxY = 120.
                maxY = rootView.height - minY - contentView.height

                // Offsets are added to the padding from XML, keeping preview content within
                // contentView's vertical bounds.
                imagePeekView.setPadding(imagePeekView.paddingLeft, imagePeekView.paddingTop + minY,
                        imagePeekView.paddingRight, imagePeekView.paddingBottom + maxY)
                userPeekView.setPadding(userPeekView.paddingLeft, userPeekView.paddingTop + minY,
                        userPeekView.paddingRight, userPeekView.paddingBottom + maxY)
                videoPeekView.setPadding(videoPeekView.paddingLeft, videoPeekView.paddingTop + minY,
                        videoPeekView.paddingRight, videoPeekView.paddingBottom + maxY)

                // Lets the current frame draw.
                return true
            }

        })
    }

    /**
     * Intercepts the touch events when [isPeeking] and dismiss the
     * overlay+preview visibility on release.
     *
     * @return true if [isPeeking] is true, false otherwise
     */
    fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // intercept and dismiss on release
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Runs before the return, so a release clears isPeeking and returns false.
            removePeekingView()
        }
        // True while peeking, so the gesture is taken from child views.
        return isPeeking
    }

    /**
     * Passes the raw coordinates of move events to the current PeekView and
     * dismisses the overlay+preview on release.
     *
     * @return true if [isPeeking] is true, false otherwise
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> removePeekingView()
            MotionEvent.ACTION_MOVE -> {
                // Raw screen coordinates, not relative to the peek view.
                currentPeekView?.onMove(ev.rawX.toInt(), ev.rawY.toInt())
            }
        }
        return isPeeking
    }

    fun show(event: PeekEvent) {
        // Set before dispatch; any event type not matched below resets it.
        isPeeking = true
        when (event) {
            is PeekEvent.ImagePeek -> peekImage(event.entity, event.tweet)
            is PeekEvent.UserPeek -> peekUser(event.user)
            is PeekEvent.VideoPeek -> peekVideo(event.entity, event.tweet)
            else -> {
                isPeeking = false
            }
        }
    }

    /**
     * Shows the [imagePeekView] for the given [entity].
     */
    private fun peekImage(entity: MediaEntity, tweet: Tweet?) {
        peekView(imagePeekView)
        imagePeekView.peek(entity, tweet)
    }

    private fun peekUser(user: User) {
        peekView(userPeekView)
        userPeekView.peek(user)
    }

    /**
     * Shows the [videoPeekView], without the scale animation, when [entity] is a video.
     */
    private fun peekVideo(entity: MediaEntity, tweet: Tweet?) {
        // Entities that are not videos show nothing.
        if (entity is MediaEntity.Video) {
            peekView(videoPeekView, shouldPlayAnimation = false)
            videoPeekView.peek(entity, tweet)
        }
    }

    /**
     * Begins displaying [view] on top of all the other [rootView]'s
     * children.
     *
     * The [overlayView] is added before the [view]; when [shouldPlayAnimation]
     * is true the [view] scales in on its first draw.
     */
    private fun peekView(view: PeekView, shouldPlayAnimation: Boolean = true) {
        // Added first so the dimming overlay sits below the preview. A view that still has a
        // parent throws IllegalStateException here, so each show must be followed by
        // removePeekingView before the next.
        rootView.addView(overlayView, lp)
        currentPeekView = view
        if (shouldPlayAnimation) {
            // Registered before attaching, so the scale-in runs on the view's first draw.
            view.oncePreDraw(peekAnimation)
        }
        rootView.addView(view, lp)
    }

    /**
     * Clears the current peek view and removes it together with the [overlayView].
     */
    private fun removePeekingView() {
        // Called while the view is still attached.
        currentPeekView?.clear()
        // removeView ignores a view that is not a child, so this also works when nothing is shown.
        rootView.removeView(overlayView)
        currentPeekView?.let {
            rootView.removeView(it)
        }
        currentPeekView = null
        isPeeking = false
    }

}
