/*
 * Lists two emoji choices for a settings dropdown, each labelled by a string resource; only OREO's
 * label goes through EmojiCompat.process, so its emoji draw with that set.
 */
package it.tallarel.android.fenix2.emoji

import android.content.Context
import android.support.text.emoji.EmojiCompat

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown

enum class EmojiSetting(private val labelId: Int) : SettingDropDown.Value {
    DEVICE(R.string.device_emoji),
    OREO(R.string.android_oreo_emoji);

    override fun label(context: Context): CharSequence = when (this) {
        OREO -> EmojiCompat.get().process(context.getString(labelId))
        else -> context.getString(labelId)
    }
}
