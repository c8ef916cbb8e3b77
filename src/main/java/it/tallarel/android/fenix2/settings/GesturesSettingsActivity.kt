/*
 * Builds a settings screen of three gesture dropdowns (single tap, long press, double tap) and an
 * in-app browser flag, and each control writes its choice into FenixApp.settings as soon as it
 * changes. The three gesture values are captured when the activity object is created. In onDestroy
 * they are compared with the stored values, and a style change is dispatched only if one of them
 * differs.
 */
package it.tallarel.android.fenix2.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_settings_gestures.*

class GesturesSettingsActivity : AppCompatActivity() {

    // Read at construction, before onCreate builds any control. The order here must match
    // currentValues in onDestroy, because the two lists are compared by index.
    private val initialValues: List<TweetViewGestures.Action> = listOf(
            FenixApp.settings.singleTapGesture,
            FenixApp.settings.doubleTapGesture,
            FenixApp.settings.longPressGesture
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView, so that the views are inflated with
        // the chosen theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_gestures)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.gestures_and_actions)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Inflated with content as parent so that it gets that parent's layout params, but not
        // attached, since addView attaches it next.
        val hint = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
        hint.text = "Tweak these gestures to customize how you interact with tweets."
        content.addView(hint)

        // The on-screen order is single, long, double, which differs from the list order. Only the
        // lists' own index order matters for the comparison.
        content.addView(
                SettingDropDown(this, R.string.single_tap,
                        TweetViewGestures.Action.values(),
                        FenixApp.settings.singleTapGesture) {
                    // The setting is written on every selection, so nothing needs saving when the
                    // screen closes.
                    FenixApp.settings.singleTapGesture = it
                }
        )

        content.addView(divider(content))

        content.addView(
                SettingDropDown(this, R.string.long_press,
                        TweetViewGestures.Action.values(),
                        FenixApp.settings.longPressGesture) {
                    FenixApp.settings.longPressGesture = it
                }
        )

        content.addView(divider(content))

        content.addView(
                SettingDropDown(this, R.string.double_tap,
                        TweetViewGestures.Action.values(),
                        FenixApp.settings.doubleTapGesture) {
                    FenixApp.settings.doubleTapGesture = it
                }
        )

        content.addView(separator(32))

        content.addView(
                SettingFlag(this, R.string.use_in_app_browser,
                        FenixApp.settings.useChromeCustomTabs) {
                    // This flag is not part of the compared lists, so toggling it alone never
                    // triggers dispatchStyleChange.
                    FenixApp.settings.useChromeCustomTabs = it
                }
        )

        content.addView(separator())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when {
        // The toolbar's up arrow simply closes the screen, because settings are already saved.
        item?.itemId == android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        val currentValues: List<TweetViewGestures.Action> = listOf(
                FenixApp.settings.singleTapGesture,
                FenixApp.settings.doubleTapGesture,
                FenixApp.settings.longPressGesture
        )
        // Only dispatch a style change when at least one gesture was modified
        if (initialValues.filterIndexed { index, value -> value != currentValues[index] }.any()) {
            FenixApp.settings.dispatchStyleChange()
        }
    }
}
