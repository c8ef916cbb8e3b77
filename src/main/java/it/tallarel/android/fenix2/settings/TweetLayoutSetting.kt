/*
 * Defines the tweet layout choices for a drop-down setting, each labelled by its own string
 * resource.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class TweetLayoutSetting constructor(private val labelId: Int) : SettingDropDown.Value {
  REGULAR(R.string.regular), WIDE(R.string.wide), COMPACT(R.string.compact);

  override fun label(context: Context) = context.getString(labelId)
}
