/*
 * Shows a list dialog of the app themes that share the current accent color, with a marker on the
 * active one. initAdapter reads the settings, filters appThemes and finds the active theme's
 * position in the filtered list. It passes that position to ThemeAdapter. For each row, bindView
 * resolves the theme style through getTheme and paints a small preview with the resulting colors.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.annotation.StyleRes
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.appThemes
import it.tallarel.android.fenix2.util.FenixTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class ThemeSelectionDialog : BaseListDialog<FenixTheme>() {

  override fun getTitle() = getString(R.string.theme)

  override fun showCancelButton() = false

  override fun initAdapter(): BindableListAdapter<FenixTheme> {
    // The stored theme value is used directly as an index into appThemes.
    val currentTheme = appThemes[FenixApp.settings.currentTheme]
    val currentColor = FenixApp.settings.currentMainColor
    // Only offer themes that share the currently selected accent color
    val themes = appThemes.filter { it.accentIndex == currentColor }
    // Gives -1 when the active theme's accent differs from currentMainColor, and then no row shows
    // the marker.
    val currentThemeIndex = themes.indexOf(currentTheme)
    return ThemeAdapter(context, currentThemeIndex, themes)
  }

  class ThemeAdapter(context: Context?, private val currentTheme: Int, items: List<FenixTheme>) : BindableListAdapter<FenixTheme>(context, 0, items) {

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
      return inflater.inflate(R.layout.view_theme_preview_row, container, false)
    }

    override fun bindView(item: FenixTheme, position: Int, view: View) {
      val colors = getTheme(context, item.main)
      view.findViewById<View>(R.id.background).setBackgroundColor(colors.background)
      view.findViewById<FloatingActionButton>(R.id.floating_button).backgroundTintList = ColorStateList.valueOf(colors.colorAccent)
      view.findViewById<View>(R.id.toolbar).setBackgroundColor(colors.toolbar)
      // The title stays white whatever text color the theme defines.
      view.findViewById<TextView>(R.id.title).setTextColor(Color.WHITE)

      val current = view.findViewById<View>(R.id.current_theme)
      // Both values index the filtered list, because the adapter's items are exactly that list.
      if (position == currentTheme)
        current.visible()
      else
        current.gone()
    }
  }
}

/**
 * Builds a separate Theme from the style, so the context's own theme is left unchanged. It then
 * reads the colors without inflating any views.
 */
fun getTheme(context: Context, @StyleRes style: Int): ThemeColors {
  val previewTheme = context.resources.newTheme()
  previewTheme.applyStyle(style, true)
  // The order of these attributes fixes the indices 0 to 4 read below. Those indices must follow
  // the ThemeColors parameter order. An attribute the style does not define comes back as 0.
  val attributes = previewTheme.obtainStyledAttributes(intArrayOf(R.attr.colorAccent, R.attr.background_primary, R.attr.colorPrimary, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary))
  val theme = ThemeColors(attributes.getColor(0, 0), attributes.getColor(1, 0),
    attributes.getColor(2, 0), attributes.getColor(3, 0), attributes.getColor(4, 0))
  // The TypedArray is recycled only after all five colors have been copied out.
  attributes.recycle()
  return theme
}
