/*
 * Settings screen for streaming, background refresh, reading-position sync and web previews. It is
 * built by appending hints, setting rows and separators to the content layout in a fixed order.
 * Each row writes straight into FenixApp.settings when changed. The starting refresh interval and
 * web preview flag are captured early, and onDestroy compares them with the current settings so it
 * reschedules sync or dispatches a style change only when they differ.
 */
package it.tallarel.android.fenix2.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.sync.SyncScheduler
import it.tallarel.android.fenix2.util.applyCurrentTheme

class SyncSettingsActivity : AppCompatActivity() {

    /**
     * Read at construction, before onCreate runs, so it holds the value in effect when the screen
     * opened.
     */
    private val currentWebPreview = FenixApp.settings.showWebPreviews

    /**
     * Nullable because it is filled only in onCreate. onDestroy compares it with the stored
     * interval.
     */
    private var currentRefreshInterval: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView so the layout is inflated with the
        // chosen theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_sync)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.sync_and_data_usage))

        currentRefreshInterval = FenixApp.settings.refreshInterval

        stream()
        refreshInterval()
        tweetMarker()
        findViewById<LinearLayout>(R.id.content).addView(separator(32))
        val webPreview = SettingFlag(this, R.string.show_web_previews, FenixApp.settings.showWebPreviews, { FenixApp.settings.showWebPreviews = it })
        findViewById<LinearLayout>(R.id.content).addView(webPreview)

        findViewById<LinearLayout>(R.id.content).addView(this.separator())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a changed interval, for example 5 to 30, calls SyncScheduler. Leaving it at 5
        // schedules nothing.
        if (currentRefreshInterval != FenixApp.settings.refreshInterval) {
            SyncScheduler.scheduleSync(this)
        }
        if (currentWebPreview != FenixApp.settings.showWebPreviews) {
            FenixApp.settings.dispatchStyleChange()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun stream() {
        addHint("New timeline tweets, interactions and messages are automatically streamed from Twitter over WiFi, when the app is being used.")
        // The flag is shown inverted. Checking stream on mobile stores streamWifiOnly = false, and
        // unchecking it stores true.
        val streamOnMobile = SettingFlag(this, R.string.stream_on_mobile, !FenixApp.settings.streamWifiOnly, { FenixApp.settings.streamWifiOnly = !it })
        findViewById<LinearLayout>(R.id.content).addView(streamOnMobile)
    }

    private fun refreshInterval() {
        addHint("Your account data, favorite users and columns tweets can be automatically updated in the background, when the app is not running.")
        // Keys are minutes, with 0 labelled as disabled. From 60 upward the labels use the hours
        // plural resource, so 120 shows as a 2-hour string.
        val values = listOf(
            0 to getString(R.string.disabled),
            2 to getString(R.string.minutes, 2),
            5 to getString(R.string.minutes, 5),
            10 to getString(R.string.minutes, 10),
            20 to getString(R.string.minutes, 20),
            30 to getString(R.string.minutes, 30),
            60 to resources.getQuantityString(R.plurals.hours, 1, 1),
            120 to resources.getQuantityString(R.plurals.hours, 2, 2),
            360 to resources.getQuantityString(R.plurals.hours, 6, 6),
            720 to resources.getQuantityString(R.plurals.hours, 12, 12)

        )
        val updateInterval = SettingValues(this, R.string.update_interval, values, FenixApp.settings.refreshInterval, { FenixApp.settings.refreshInterval = it })
        findViewById<LinearLayout>(R.id.content).addView(updateInterval)
    }

    private fun tweetMarker() {
        addHint("Sync your columns reading position across different devices and apps (powered by Tweet Marker).")
        val syncPosition = SettingFlag(this, R.string.sync_reading_position, FenixApp.settings.syncReadingPosition, { FenixApp.settings.syncReadingPosition = it })
        findViewById<LinearLayout>(R.id.content).addView(syncPosition)
    }

    /**
     * Inflates with the content layout as parent but attachToRoot false, so the layout params come
     * from that parent. The hint is then added explicitly at the end of the list.
     */
    private fun addHint(text: String) {
        val hint = layoutInflater.inflate(R.layout.view_setting_hint, findViewById<LinearLayout>(R.id.content), false) as TextView
        hint.text = text
        findViewById<LinearLayout>(R.id.content).addView(hint)
    }
}
