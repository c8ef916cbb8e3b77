/*
 * Plays a video attachment on a loop inside a peek view, using ExoPlayer. Once the layout is
 * inflated, a player is built and bound to the PeekVideoPlayerView with id video. Later, peek
 * picks one variant of the video entity and hands the player a looping source for it. Because
 * player stays null until onFinishInflate runs, a peek call made before inflation does nothing.
 * Detaching from the window stops playback.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class VideoPeekView(
    context: Context, attrs: AttributeSet?
) : PeekView(context, attrs) {
    private var player: SimpleExoPlayer? = null

    private val mainHandler = Handler()
    /**
     * One meter feeds both the adaptive track selection and the data source factory, so measured
     * download speed informs which track is chosen.
     */
    private val bandwidthMeter = DefaultBandwidthMeter()
    private val videoTrackSelectionFactory = AdaptiveVideoTrackSelection.Factory(bandwidthMeter)
    private val trackSelector = DefaultTrackSelector(mainHandler, videoTrackSelectionFactory)
    private val loadControl = DefaultLoadControl()
    private val dataSourceFactory: DefaultDataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "Fenix2"), bandwidthMeter)
    private val extractorsFactory: DefaultExtractorsFactory = DefaultExtractorsFactory()

    override fun onFinishInflate() {
        super.onFinishInflate()

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl)
        // With playWhenReady set, playback starts as soon as peek prepares a source; no separate
        // play call is needed.
        player?.playWhenReady = true

        findViewById<PeekVideoPlayerView>(R.id.video).player = player
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stopping halts playback and loading when the view leaves the window, while the player
        // instance itself is kept.
        player?.stop()
    }

    fun peek(entity: MediaEntity.Video, tweet: Tweet?) {
        // Prefer a lightweight mp4 variant, otherwise fall back to the first one
        val variant = entity.variants.firstOrNull {
            // The bitrate limit is strict. For example, from variants [stream, mp4 at 2000000, mp4
            // at 832000], the 832000 mp4 is chosen. If none qualifies, the first variant is used,
            // which throws on an empty list.
            it.contentType == "video/mp4" && it.bitrate < 1000000
        } ?: entity.variants[0]

        val videoSource = ExtractorMediaSource(Uri.parse(variant.url), dataSourceFactory, extractorsFactory,
            null, null)

        // Wrapping the source without a loop count makes the clip repeat indefinitely.
        val loopingSource = LoopingMediaSource(videoSource)

        player?.prepare(loopingSource)
    }

    override fun onMove(x: Int, y: Int) {

    }

    override fun clear(): Boolean {
        return false
    }
}
