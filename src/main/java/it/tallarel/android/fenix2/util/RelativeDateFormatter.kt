/*
 * Formats a date as a relative phrase measured against the current time, using no flags.
 */
package it.tallarel.android.fenix2.util

import android.text.format.DateUtils

import java.util.Date

class RelativeDateFormatter : DateFormatter {
    override fun format(date: Date): String {
        return DateUtils.getRelativeTimeSpanString(date.time, Date().time, 0, 0).toString()
    }
}
