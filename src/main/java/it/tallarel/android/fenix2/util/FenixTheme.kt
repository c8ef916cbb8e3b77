/*
 * Holds one theme entry: type and index values, an accent index, and the four theme resources
 * applyCurrentTheme passes to setTheme by activity kind.
 */
package it.tallarel.android.fenix2.util

data class FenixTheme(val type: Int,
                      val index: Int,
                      val accentIndex: Int,
                      val main: Int,
                      val swipable: Int,
                      val translucent: Int,
                      val profile: Int)
