/*
 * Dropdown values for a compose-undo setting; each entry resolves its label from a string resource
 * through the given Context.
 */
package it.tallarel.android.fenix2.compose

import android.content.Context

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown

enum class ComposeUndo(private val labelId: Int) : SettingDropDown.Value {
    NEVER(R.string.never),
    TWEETS_AND_REPLIES(R.string.tweets_and_replies),
    ONLY_TWEETS(R.string.only_tweets);

    override fun label(context: Context): String = context.getString(labelId)
}
