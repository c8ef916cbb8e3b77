/*
 * Shows the night themes whose accent matches the current main color in a list dialog with no
 * cancel button, and preselects the stored night theme.
 */
package it.tallarel.android.fenix2.settings

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.nightThemes
import it.tallarel.android.fenix2.util.FenixTheme
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class NightThemeSelectionDialog : BaseListDialog<FenixTheme>() {

    override fun getTitle(): String =
        getString(R.string.night_theme)

    override fun showCancelButton(): Boolean = false

    override fun initAdapter(): BindableListAdapter<FenixTheme> {
        val currentTheme = FenixApp.settings.nightModeTheme
        val currentColor = FenixApp.settings.currentMainColor
        // The stored nightModeTheme indexes the full nightThemes list, so the preselected position
        // comes from finding that theme in the filtered list; indexOf gives -1 if the theme is not
        // in it.
        val themes = nightThemes.filter { it.accentIndex == currentColor }
        return ThemeSelectionDialog.ThemeAdapter(context, themes.indexOf(nightThemes[currentTheme]), themes)
    }
}
