/*
 * Formats a Date as the device's locale date followed by its time, using the date and time formats
 * the Context gives at construction.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

class AbsoluteDateFormatter(context: Context) : DateFormatter {

  private val dateFormatter = DateFormat.getDateFormat(context)
  private val timeFormatter = DateFormat.getTimeFormat(context)

  /**
   * Both formats are taken once in the constructor, so a 12/24-hour change made later is not
   * reflected until a new instance is built.
   */
  override fun format(date: Date): String = "${dateFormatter.format(date)} ${timeFormatter.format(date)}"
}
