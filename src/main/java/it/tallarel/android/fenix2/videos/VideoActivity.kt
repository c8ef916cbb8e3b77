/*
 * Plays one video entity in a looping player, full screen. The entity comes in through the intent
 * extra written by start. onCreate picks an mp4 variant, builds and prepares the player, and links
 * the visibility of the player controls to the toolbar and the system UI. onStart and onStop pause
 * and resume playback, onDestroy releases the player, and the options menu saves the chosen
 * variant or opens its URL.
 */
package it.tallarel.android.fenix2.videos

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.launchUrl

import kotlinx.android.synthetic.main.activity_video.*

import timber.log.Timber

class VideoActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate only after a suitable variant is found, and the menu actions
     * read it.
     */
    private lateinit var videoVariant: MediaEntity.Video.Variant
    private val mediaEntityDownloader = MediaEntityDownloader(this)

    companion object {
        // The entity is stored under the key "entity", which onCreate reads back.
        fun start(context: Context, mediaEntity: MediaEntity.Video) {
            val i = Intent(context, VideoActivity::class.java)
            i.putExtra("entity", mediaEntity)
            context.startActivity(i)
        }
    }

    /**
     * This stays null when onCreate finishes early, so every lifecycle call on it is null-safe.
     */
    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val mediaEntity: MediaEntity.Video = intent.getParcelableExtra("entity")
        // This keeps mp4 variants under 1,000,000 bps and takes the highest of them. For example,
        // bitrates of 320000, 832000 and 2176000 select 832000.
        val mp4Variant = mediaEntity.variants
            .filter { it.contentType == "video/mp4" && it.bitrate < 1000000 }
            .sortedByDescending { it.bitrate }
            .firstOrNull()

        // With no suitable variant, the activity closes before any player is created.
        if (mp4Variant == null) {
            finish()
            return
        }

        videoVariant = mp4Variant

        val mainHandler = Handler()
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveVideoTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(mainHandler, videoTrackSelectionFactory)
        val loadControl = DefaultLoadControl()
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl)

        // Only errors are acted on, and they are just logged.
        player?.addListener(object : ExoPlayer.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {}

            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onPositionDiscontinuity() {}

            override fun onPlayerError(error: ExoPlaybackException?) {
                Timber.e(error, "PLAYER ERROR")
            }
        })

        val decorView = window.decorView

        video.keepScreenOn = true
        video.player = player

        // When the controls show, the toolbar and system bars return. When they hide, both are
        // hidden for full-screen viewing.
        video.setControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                supportActionBar?.show()
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            } else {
                supportActionBar?.hide()
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }

        val dataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, "Fenix2"), bandwidthMeter)
        val extractorsFactory = DefaultExtractorsFactory()
        val videoSource = ExtractorMediaSource(
            Uri.parse(mp4Variant.url),
            dataSourceFactory,
            extractorsFactory,
            null,
            null
        )
        // The looping source repeats the clip with no end.
        val loopingSource = LoopingMediaSource(videoSource)

        // Preparing only buffers the video, and playback begins when onStart sets playWhenReady.
        player?.prepare(loopingSource)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_video, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home closes the activity. The save and view-on-web actions run their side effect and
        // then return the superclass result.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_save_video -> {
                mediaEntityDownloader.save(videoVariant)
                super.onOptionsItemSelected(item)
            }
            R.id.action_view_on_web -> {
                launchUrl(videoVariant.url)
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Playback runs only while the activity is started, and onStop pauses it.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's resources. The field is not cleared afterward.
        player?.release()
    }
}
