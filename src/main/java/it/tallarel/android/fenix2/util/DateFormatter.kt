/*
 * Contract for turning a Date into display text; AbsoluteDateFormatter gives locale date plus
 * time.
 */
package it.tallarel.android.fenix2.util

import java.util.Date

interface DateFormatter {

  fun format(date: Date): String
}
