// Stand-in for ExoPlayer r2 (com.google.android.exoplayer2), which no registry serves in this form.
// It is a stand-in: a player that decodes and shows nothing. It keeps a player's state (prepared or
// idle, playWhenReady, its listeners, a position that runs on its own clock while playing) and tells
// the listeners when the state changes.
package com.google.android.exoplayer2

import android.content.Context
import android.os.SystemClock
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Listeners hear only onPlayerStateChanged here; ExoPlayer also reports a timeline, loading,
 * position discontinuities and errors, none of which this player ever reports.
 */
interface ExoPlayer {
    interface EventListener {
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?)
        fun onPlayerError(error: ExoPlaybackException?)
        fun onPositionDiscontinuity()
    }

    fun addListener(listener: EventListener)
    fun removeListener(listener: EventListener)
    fun prepare(mediaSource: MediaSource)
    var playWhenReady: Boolean
    val playbackState: Int
    /** In milliseconds; TIME_UNSET when unknown. */
    val duration: Long
    /** In milliseconds. */
    val currentPosition: Long
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

/** The media's timeline; the stand-in never loads media, so it never has one. */
abstract class Timeline

class ExoPlaybackException : Exception()

class DefaultLoadControl

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector, loadControl: DefaultLoadControl): SimpleExoPlayer =
        SimpleExoPlayer()
}

class SimpleExoPlayer internal constructor() : ExoPlayer {
    private val listeners = LinkedHashSet<ExoPlayer.EventListener>()
    /** The position when the clock last started or stopped, and the clock time then. */
    private var positionMs = 0L
    private var clockMs = SystemClock.elapsedRealtime()

    override var playWhenReady = false
        set(value) {
            if (field != value) change { field = value }
        }

    override var playbackState = ExoPlayer.STATE_IDLE
        private set

    /** Nothing is decoded, so the length of the media is never known. */
    override val duration: Long get() = TIME_UNSET

    override val currentPosition: Long
        get() = if (playWhenReady && playbackState == ExoPlayer.STATE_READY) positionMs + SystemClock.elapsedRealtime() - clockMs else positionMs

    override fun addListener(listener: ExoPlayer.EventListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ExoPlayer.EventListener) {
        listeners.remove(listener)
    }

    /** There is nothing to load, so the player is ready at once, at the start. */
    override fun prepare(mediaSource: MediaSource) = change {
        positionMs = 0
        // Idle goes to STATE_READY in a single event, where ExoPlayer passes through
        // STATE_BUFFERING first.
        playbackState = ExoPlayer.STATE_READY
    }

    override fun stop() {
        if (playbackState != ExoPlayer.STATE_IDLE) change { playbackState = ExoPlayer.STATE_IDLE }
    }

    override fun release() {
        listeners.clear()
        stop()
    }

    /** Stops the clock at the current position, applies the change, restarts the clock and tells the listeners. */
    private fun change(block: () -> Unit) {
        positionMs = currentPosition
        block()
        clockMs = SystemClock.elapsedRealtime()
        listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, playbackState) }
    }

    private companion object {
        const val TIME_UNSET = Long.MIN_VALUE + 1
    }
}
