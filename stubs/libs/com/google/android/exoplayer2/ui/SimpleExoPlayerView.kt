// Stand-in for ExoPlayer r2's SimpleExoPlayerView, which no registry serves in this form. It is a
// stand-in: a view that holds its player and shows no video. A touch shows or hides its (empty)
// controller, and the visibility listener is told.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

class PlaybackControlView private constructor() {
    fun interface VisibilityListener {
        fun onVisibilityChange(visibility: Int)
    }
}

class SimpleExoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var player: SimpleExoPlayer? = null

    private var controllerVisibilityListener: PlaybackControlView.VisibilityListener? = null
    private var controllerVisibility = View.GONE

    fun setControllerVisibilityListener(listener: PlaybackControlView.VisibilityListener) {
        controllerVisibilityListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Toggles on every press, even with no player, and never hides by itself; ExoPlayer's
            // view needs a player and hides its controller after a timeout.
            controllerVisibility = if (controllerVisibility == View.VISIBLE) View.GONE else View.VISIBLE
            controllerVisibilityListener?.onVisibilityChange(controllerVisibility)
        }
        return true
    }
}
