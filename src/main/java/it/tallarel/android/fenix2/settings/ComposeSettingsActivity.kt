/*
 * Settings screen for a delay before posting. A dropdown picks when the undo popup appears, and a
 * value picker sets its interval in seconds. Both rows write straight into FenixApp.settings
 * through their callbacks. The interval row is disabled whenever the mode is NEVER, both when the
 * screen is built and on each change. On Android M and later, choosing any other mode without
 * overlay permission sends the user to the system permission screen.
 */
package it.tallarel.android.fenix2.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.longToast

import kotlinx.android.synthetic.main.activity_settings_sync.*

class ComposeSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_sync)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.compose)

        layoutInflater.inflate(R.layout.view_setting_hint, content, false).let {
            (it as TextView).text = "Fenix can wait a few seconds before posting a tweet, giving you the time to review and edit it if necessary."
            content.addView(it)
        }

        // Each pair links a number of seconds to its label, formatted through R.string.seconds.
        val undoIntervalValues = listOf(
                5 to getString(R.string.seconds, 5),
                10 to getString(R.string.seconds, 10),
                15 to getString(R.string.seconds, 15),
                20 to getString(R.string.seconds, 20)
        )
        // undoInterval is built first because the dropdown callback below enables or disables it.
        val undoInterval = SettingValues(this, R.string.undo_interval,
                undoIntervalValues,
                FenixApp.settings.composeUndoInterval) {
            FenixApp.settings.composeUndoInterval = it
        }
        val undoSendPopup = SettingDropDown(this, R.string.show_undo_send_popup, ComposeUndo.values(),
                FenixApp.settings.composeUndo) {
            FenixApp.settings.composeUndo = it
            undoInterval.setEnabled(it != ComposeUndo.NEVER)
            // canDrawOverlays exists only from API 23 (M), so older versions skip the check
            // entirely.
            if (it != ComposeUndo.NEVER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    longToast("Enable this permission to show the Undo Send popup")
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    // The new mode is already saved before this screen opens, so it stays set
                    // whether or not the user grants the permission.
                    startActivityForResult(intent, 333)
                }
            }
        }
        // Sets the enabled state from the stored mode when the screen is built, matching what the
        // callback does on each change.
        undoInterval.setEnabled(FenixApp.settings.composeUndo != ComposeUndo.NEVER)
        content.addView(undoSendPopup)
        content.addView(divider(this, content))
        content.addView(undoInterval)

        content.addView(separator())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
