/*
 * Lets PaperParcel store a Date as one long of epoch milliseconds and rebuild it from that long,
 * so reading and writing must stay symmetric.
 */
package it.tallarel.android.fenix2.util

import android.os.Parcel
import paperparcel.TypeAdapter
import java.util.Date

object DateAdapter : TypeAdapter<Date> {

    override fun readFromParcel(source: Parcel): Date {
        return Date(source.readLong())
    }

    override fun writeToParcel(value: Date, dest: Parcel, flags: Int) {
        dest.writeLong(value.time)
    }
}
