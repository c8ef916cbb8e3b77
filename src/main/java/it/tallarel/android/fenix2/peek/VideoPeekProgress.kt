/*
 * Draws a bar whose length is the played fraction of the video, scaled to the view's width.
 * setPlayer moves the event listener from the old player to the new one. Every player event, and
 * every scheduled tick, calls updateProgress. updateProgress recomputes the bar and posts itself
 * again while the player is neither idle nor ended.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Timeline
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

/**
 * The progress bar for the video peek view
 */
class VideoPeekProgress(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val progressPaint = Paint().apply {
        color = getColor(context, R.attr.colorAccent)
        style = Paint.Style.FILL
    }
    private var progress = 0f
    private var player: ExoPlayer? = null
    private val updateProgressAction = Runnable {
        updateProgress()
    }
    private val listener = object : ExoPlayer.EventListener {

        override fun onLoadingChanged(isLoading: Boolean) {
            updateProgress()
        }

        override fun onPositionDiscontinuity() {
            updateProgress()
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            updateProgress()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updateProgress()
        }

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
            updateProgress()
        }

    }

    fun setPlayer(player: ExoPlayer?) {
        // The old player is unhooked first, so its events no longer drive this bar.
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        updateProgress()
    }

    private fun updateProgress() {
        val duration = player?.duration ?: 0
        val position = player?.currentPosition ?: 0
        setProgress(duration, position)
        val minInterval: Long = 800
        val playbackState = player?.playbackState ?: ExoPlayer.STATE_IDLE
        if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {
            var delayMs: Long
            if (player?.playWhenReady ?: false && playbackState == ExoPlayer.STATE_READY) {
                // While playing, the next update lands on the next multiple of 800 ms of position:
                // at 1,750 ms, 1750 % 800 = 150, so the delay is 650 ms.
                delayMs = minInterval - position % minInterval
                // A gap this short is pushed one interval further: at 2,350 ms the delay would be
                // 50 ms, so it becomes 850 ms.
                if (delayMs < 200) {
                    delayMs += minInterval
                }
            } else {
                // When paused or buffering, the bar is polled every 800 ms.
                delayMs = minInterval
            }
            postDelayed(updateProgressAction, delayMs)
        }
    }

    private fun setProgress(total: Long, progress: Long) {
        // A duration that is zero or negative leaves the previous progress in place and avoids
        // dividing by zero. For example, a width of 1000 px, a position of 300 and a total of 1200
        // give a bar 250 px long.
        if (total > 0) {
            this.progress = width * progress.toFloat() / total
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawRect(0f, 0f, progress, width.toFloat(), progressPaint)
    }

}
