/*
 * Builds the notification settings screen for the current account at runtime. It adds toggle rows
 * for four fixed event kinds, then one toggle for each other column of the account, then
 * vibration, light and a ringtone row. Each toggle writes straight into the per-account
 * notification settings when changed. The ringtone row opens the system ringtone picker.
 * onActivityResult then stores the picked sound and refreshes that row's summary, finding the row
 * by an id set in onCreate.
 */
package it.tallarel.android.fenix2.settings

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_settings_notifications.*

class NotificationsSettingsActivity : AppCompatActivity() {

    // Read once when the activity is constructed, so the screen stays on the account that was
    // current at that moment.
    private val account = FenixApp.settings.currentAccount
    val settings = FenixApp.settings.notifications(account)

    companion object {
        const val PICK_SOUND = 0
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_notifications)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.notifications)


        // The header is inflated with content as parent but not attached, so it gets its layout
        // params from content before addView adds it.
        val accountLabel = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
        accountLabel.text = getString(R.string.notifications_for_account, account.screenName)
        content.addView(accountLabel)

        val mentions = SettingFlag(this, R.string.mentions, settings.notifyMentions) {
            settings.notifyMentions = it
        }
        content.addView(mentions)
        content.addView(divider(content))

        val messages = SettingFlag(this, R.string.messages, settings.notifyMessages) {
            settings.notifyMessages = it
        }
        content.addView(messages)
        content.addView(divider(content))

        val activity = SettingFlag(this, R.string.activity, settings.notifyActivity) {
            settings.notifyActivity = it
        }
        content.addView(activity)
        content.addView(divider(content))

        val favoriteUsers = SettingFlag(this, R.string.favorites, settings.notifyFavoriteUsers) {
            settings.notifyFavoriteUsers = it
        }
        content.addView(favoriteUsers)

        // Mentions, messages, activity and favorite-user columns are left out because the four
        // fixed toggles above already cover them. If the store returns null for the account, no
        // column rows are added.
        FenixApp.database.columnStore.getImmediate(account.id)?.filter {
            it.type != Column.Type.ACTIVITY && it.type != Column.Type.MENTIONS && it.type != Column.Type.MESSAGES && it.type != Column.Type.FAVORITE_USERS
        }?.forEach {
            val setting = SettingFlag(this, it.getLabel(this), settings.notifyColumn(it)) { isChecked: Boolean ->
                settings.notifyColumn(it, isChecked)
            }
            // The divider goes before each column row, so it separates that row from the favorites
            // row or from the previous column.
            content.addView(divider(content))
            content.addView(setting)
        }

        // Style
        val styleHint = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
        styleHint.setText(R.string.notifications_style)
        content.addView(styleHint)

        val vibrate = SettingFlag(this, R.string.vibrate, settings.vibrate) {
            settings.vibrate = it
        }
        content.addView(vibrate)
        content.addView(divider(content))

        val light = SettingFlag(this, R.string.pulse_light, settings.light) {
            settings.light = it
        }
        content.addView(light)
        content.addView(divider(content))

        // The summary shows the stored sound's title, or the none label when no sound is stored.
        val ringtone = SubSetting(this, R.string.ringtone, settings.ringtone.let { ringtoneTitle(if (it == null) null else Uri.parse(it)) }) {
            val ringtone = settings.ringtone
            val existingUri = if (ringtone != null)
                Uri.parse(ringtone)
            else
                null

            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            // The cast selects the Parcelable overload of putExtra, which is needed when
            // existingUri is null.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri as Parcelable?)
            startActivityForResult(intent, PICK_SOUND)
        }
        // The string resource id is reused as the view id, so onActivityResult can find this row
        // with findViewById.
        ringtone.id = R.string.ringtone
        content.addView(ringtone)

        content.addView(separator())
    }

    // A sound that cannot be found (getRingtone returns null) shows the "none" label too.
    private fun ringtoneTitle(uri: Uri?): String =
            if (uri != null)
                RingtoneManager.getRingtone(this, uri)?.getTitle(this) ?: getString(R.string.none)
            else
                getString(R.string.none)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_SOUND) {
                // A null picked URI, as when silence is chosen, clears the stored ringtone, and
                // the summary falls back to the none label.
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                settings.ringtone = uri?.toString()
                val subSetting = content.findViewById<SubSetting>(R.string.ringtone)
                if (subSetting != null) {
                    subSetting.summary(ringtoneTitle(uri))
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
}
