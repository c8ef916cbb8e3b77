/*
 * Builds the appearance settings screen and keeps a live preview of a sample tweet up to date as
 * the user changes options. Each setting view reads its starting value from FenixApp.settings and
 * writes back through its lambda. A shared-preference listener re-renders the preview on every
 * change. The theme and color dialogs dispatch a style change right away and recreate the
 * activity. The other options are snapshotted in onCreate and compared in onDestroy, so at most
 * one style change is dispatched when the screen closes.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.theme.nightThemes
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_settings_appearance.*
import java.util.Calendar
import java.util.Date

class AppearanceSettingsActivity : AppCompatActivity() {

    /**
     * Main section views in display order, dividers and separators included; its SettingFlag
     * entries line up by position with initialState.
     */
    private lateinit var settings: List<View>
    private var initialFontSize = FontSize.REGULAR
    private var initialLayout = TweetLayoutSetting.REGULAR
    private var initialEmojiStyle = EmojiSetting.DEVICE
    /**
     * Checked state of each SettingFlag in settings, in list order, captured before the user can
     * touch anything.
     */
    private lateinit var initialState: List<Boolean>

    /**
     * Re-renders the preview for any key change; it is registered at the end of onCreate and
     * removed in onDestroy.
     */
    private val onChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        updatePreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the chosen theme is in place before the layout is
        // inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_appearance)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.appearance)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // List order is display order; the night mode rows are appended separately by nightMode
        // and are not part of this list.
        settings = listOf(
                SubSetting(this, R.string.theme) {
                    with(ThemeSelectionDialog()) {
                        // Stores the picked theme as its index in appThemes, then recreates so the
                        // activity is inflated again with that theme.
                        clickListener = { _, theme ->
                            FenixApp.settings.currentTheme = appThemes.indexOf(theme)
                            FenixApp.settings.dispatchStyleChange()
                            recreate()
                        }
                        show(supportFragmentManager, null)
                    }
                },
                divider(this, content),
                MainColorSetting(this) {
                    with(MainColorSelectionDialog()) {
                        // Swaps only the accent. It looks for the theme with the same type and
                        // index whose accentIndex equals position, in both the day and night
                        // lists. For example, a current theme of index 2 and a picked position of
                        // 3 selects the entry with index 2 and accent 3. If no entry matches (-1),
                        // that theme index is left as it was, but currentMainColor is still set.
                        onColorSelected = { position ->
                            val theme = appThemes[FenixApp.settings.currentTheme]
                            val idx = appThemes.indexOfFirst { it.type == theme.type && it.accentIndex == position && it.index == theme.index }
                            if (idx > -1) FenixApp.settings.currentTheme = idx
                            val nightTheme = nightThemes[FenixApp.settings.nightModeTheme]
                            val nightIdx = nightThemes.indexOfFirst { it.type == nightTheme.type && it.accentIndex == position && it.index == nightTheme.index }
                            if (nightIdx > -1) FenixApp.settings.nightModeTheme = nightIdx
                            FenixApp.settings.currentMainColor = position
                            FenixApp.settings.dispatchStyleChange()
                            recreate()
                        }
                        show(supportFragmentManager, null)
                    }
                },
                divider(this, content),
                SettingDropDown(this,
                        R.string.emoji,
                        EmojiSetting.values(),
                        FenixApp.settings.emojiStyle,
                        { FenixApp.settings.emojiStyle = it }),
                divider(this, content),
                SettingFlag(this,
                        R.string.use_rounded_avatars,
                        FenixApp.settings.useRoundedAvatars,
                        { FenixApp.settings.useRoundedAvatars = it }),
                divider(this, content),
                SettingFlag(this,
                        R.string.use_absolute_dates,
                        FenixApp.settings.useAbsoluteDateFormat,
                        { FenixApp.settings.useAbsoluteDateFormat = it }),
                divider(this, content),
                SettingDropDown(this,
                        R.string.layout,
                        TweetLayoutSetting.values(),
                        FenixApp.settings.tweetLayout,
                        { FenixApp.settings.tweetLayout = it }),
                divider(this, content),
                SettingDropDown(this,
                        R.string.font_size,
                        FontSize.values(),
                        FenixApp.settings.fontSize,
                        { FenixApp.settings.fontSize = it }),
                separator(this, 32),
                SettingFlag(this,
                        R.string.show_columns_tabs,
                        FenixApp.settings.showColumnTabs,
                        { FenixApp.settings.showColumnTabs = it })
        )
        // filterIsInstance keeps list order, so index i here matches index i of the same filter in
        // onDestroy.
        initialState = settings.filterIsInstance<SettingFlag>().map { it.isChecked }
        initialFontSize = FenixApp.settings.fontSize
        initialLayout = FenixApp.settings.tweetLayout
        initialEmojiStyle = FenixApp.settings.emojiStyle

        // First render happens before the listener exists, so it is done explicitly.
        updatePreview()

        for (s in settings) {
            content.addView(s)
        }

        // Night mode rows go after the main list; their values are not part of the onDestroy
        // comparison.
        nightMode()

        content.addView(separator(this))

        FenixApp.settings.addListener(onChangeListener)
    }

    private fun nightMode() {
        content.addView(separator(this, 32))

        content.addView(SettingFlag(this,
                R.string.auto_night_mode,
                FenixApp.settings.nightMode,
                { FenixApp.settings.nightMode = it }))

        content.addView(divider(this, content))

        content.addView(SubSetting(this, R.string.night_theme) {
            with(NightThemeSelectionDialog()) {
                clickListener = { _, theme ->
                    FenixApp.settings.nightModeTheme = nightThemes.indexOf(theme)
                    FenixApp.settings.dispatchStyleChange()
                    recreate()
                }
                show(supportFragmentManager, null)
            }
        })

        content.addView(divider(this, content))

        // Falls back to the default start time when none is stored; the picked time is written
        // back through the lambda.
        content.addView(SettingTime(this,
                getString(R.string.night_mode_start),
                FenixApp.settings.nightModeStart ?: FenixApp.settings.defaultNightModeStart,
                { FenixApp.settings.nightModeStart = it }))

        content.addView(divider(this, content))

        content.addView(SettingTime(this,
                getString(R.string.night_mode_end),
                FenixApp.settings.nightModeEnd ?: FenixApp.settings.defaultNightModeEnd,
                { FenixApp.settings.nightModeEnd = it }))
    }

    override fun onDestroy() {
        super.onDestroy()
        FenixApp.settings.removeListener(onChangeListener)
        // The result is true if the font size, the layout or the emoji style differs from the
        // snapshot, or if any flag differs at the same index. For example, initial flags [true,
        // false, true] against current [true, true, true] differ at index 1, so the result is
        // true. Theme and color are not checked here because their dialogs already dispatch.
        val changed = initialFontSize != FenixApp.settings.fontSize ||
                initialLayout != FenixApp.settings.tweetLayout ||
                initialEmojiStyle != FenixApp.settings.emojiStyle ||
                initialState.filterIndexed { i, b ->
                    b != settings.filterIsInstance<SettingFlag>()[i].isChecked
                }.any()
        // One dispatch on leaving instead of one per toggle.
        if (changed) FenixApp.settings.dispatchStyleChange()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar up arrow simply closes the screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updatePreview() {
        // Clears the previous preview so that only one is ever shown; a fresh view is inflated
        // each time rather than rebinding the old one.
        previewContainer.removeAllViews()
        val preview = layoutInflater.inflate(R.layout.view_appearance_preview,
                previewContainer,
                false) as TweetView
        previewContainer.addView(preview)
        // Empty listeners swallow taps and peeks on the preview.
        preview.bindTo(tweet)
        // The preview is not interactive
        preview.onEventListener = {
        }
        preview.onPeekListener = {
        }
    }

    /**
     * Calendar months are zero-based, so 0 is the first month; the time of day is kept from the
     * current moment.
     */
    private fun date(): Date {
        val calendar = Calendar.getInstance()
        calendar.set(2017, 0, 1)
        return calendar.time
    }

    /**
     * Sample author for the preview; its avatar loads from the app's bundled assets.
     */
    private val user = User(0,
            "National Geographic",
            "NatGeo",
            "file:///android_asset/avatar_preview.jpg",
            "",
            null,
            true)

    private val text = "From Eyjafjallajökull to Kilauea, these active #volcanoes around the world " +
            "show off the raw power of nature."
    /**
     * The same asset URI is passed for both image arguments.
     */
    private val image = MediaEntity.Image(
            "file:///android_asset/image_preview.jpg",
            "file:///android_asset/image_preview.jpg")

    /**
     * These fields are initialized when the activity is constructed, before onCreate, so
     * updatePreview can use tweet. The hashtag range 47 to 57 covers "#volcanoes": the 47
     * characters before it end with "active ", and the tag is 10 characters long. displayTextEnd
     * set to text.length shows the whole text.
     */
    private val tweet = Tweet(0,
            0,
            user,
            text,
            date(),
            "Fenix",
            displayEntities = listOf(HashtagEntity("volcanoes", 47, 57)),
            mediaEntities = listOf(image),
            displayTextStart = 0,
            displayTextEnd = text.length)
}
