@file:JvmName("ThemeSelectionDialogKt")

package it.tallarel.android.fenix2.settings

import android.content.Context
import android.support.annotation.StyleRes

import it.tallarel.android.fenix2.R

fun getTheme(context: Context, @StyleRes style: Int): ThemeColors {
  // A fresh Theme keeps the preview from touching the app's active theme.
  val t = context.resources.newTheme()
  t.applyStyle(style, true)
  // Attribute order fixes the indices 0–4 read below; an unresolved attribute yields 0.
  val s = t.obtainStyledAttributes(intArrayOf(R.attr.colorAccent, R.attr.background_primary, R.attr.colorPrimary, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary))
  val theme = ThemeColors(s.getColor(0, 0), s.getColor(1, 0),
    s.getColor(2, 0), s.getColor(3, 0), s.getColor(4, 0))
  s.recycle()
  return theme
}
