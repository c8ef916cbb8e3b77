/*
 * Text size presets for a settings dropdown, each holding a label and four sizes: primary,
 * secondary, username and screen name. The accessors map each part of a post's layout onto one of
 * those four. For example, REGULAR gives 14 for text and timestamps, 13 for preview titles and
 * excerpts, and 15 for user names.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class FontSize(
        private val labelId: Int,
        private val primary: Float,
        private val secondary: Float,
        private val username: Float,
        private val screenName: Float
) : SettingDropDown.Value {
    /**
     * Each step up adds 2 to all four sizes.
     */
    SMALLER(R.string.smaller, 10f, 9f, 11f, 9f),
    SMALL(R.string.small, 12f, 11f, 13f, 11f),
    REGULAR(R.string.regular, 14f, 13f, 15f, 13f),
    BIG(R.string.big, 16f, 15f, 17f, 15f),
    BIGGER(R.string.bigger, 18f, 17f, 19f, 17f);

    override fun label(context: Context) = context.getString(labelId)

    fun userName() = username
    fun screenName() = screenName
    fun webPreviewExcerpt() = secondary
    fun webPreviewTitle() = secondary
    fun tweetText() = primary()
    fun tweetTimestamp() = primary()
    fun quotedText() = primary()
    fun quotedUsername() = primary()
    fun quotedScreenName() = screenName()

    private fun primary() = primary
}
