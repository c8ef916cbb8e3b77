/*
 * Holds the five color ints that getTheme resolves from a theme style.
 */
package it.tallarel.android.fenix2.settings

data class ThemeColors(val colorAccent: Int,
                       val background: Int,
                       val toolbar: Int,
                       val text: Int,
                       val textSecondary: Int)
