/*
 * A FrameLayout that only holds a player reference, null until set from outside; the view itself
 * never reads it.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * The video area of the video peek: holds the player that VideoPeekView prepares and plays.
 */
class PeekVideoPlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var player: SimpleExoPlayer? = null
}
