/*
 * Moshi adapter that serializes a Date as epoch milliseconds and restores a Date from them.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Date

class DateAdapter {

    @ToJson
    fun toJson(date: Date): Long {
        return date.time
    }

    @FromJson
    fun fromJson(time: Long): Date? {
        return Date(time)
    }

}
