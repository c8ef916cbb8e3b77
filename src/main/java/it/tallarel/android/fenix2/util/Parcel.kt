/*
 * Builds a Parcelable.Creator from a lambda, and reads an optional Parcelable that was written
 * behind a string marker.
 */
package it.tallarel.android.fenix2.util

import android.os.Parcel
import android.os.Parcelable

private inline fun <reified T : Parcelable> createParcel(
        crossinline createFromParcel: (Parcel) -> T?): Parcelable.Creator<T> =
        object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T? = createFromParcel(source)
            override fun newArray(size: Int): Array<out T?> = arrayOfNulls(size)
        }

fun <T : Parcelable> Parcel.readParcelable(creator: Parcelable.Creator<T>): T? {
    // One string is always read first, and only a non-null marker leads to the object being read.
    // The writer must emit a non-null string before a present value, or the stream falls out of
    // step.
    return if (readString()!=null) creator.createFromParcel(this) else null
}
