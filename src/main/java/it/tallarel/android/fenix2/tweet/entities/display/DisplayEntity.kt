package it.tallarel.android.fenix2.tweet.entities.display

import android.os.Parcel
import android.os.Parcelable

abstract class DisplayEntity(val startIndex: Int, val endIndex: Int) :
        Comparable<DisplayEntity>,
        Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DisplayEntity> = object : Parcelable.Creator<DisplayEntity> {
            override fun createFromParcel(`in`: Parcel): DisplayEntity {
                // A missing string throws IllegalStateException instead of being decoded.
                val encodedEntity = checkNotNull(`in`.readString())
                return readDisplayEntity(encodedEntity)!!
            }

            override fun newArray(size: Int): Array<out DisplayEntity?> = arrayOfNulls<DisplayEntity>(size)
        }
    }

    open fun getDisplayText(showTweetLinks: Boolean = false): String? = null

    /**
     * Orders by startIndex alone, so entities starting at the same offset compare equal.
     */
    override fun compareTo(other: DisplayEntity) = startIndex - other.startIndex

    override fun describeContents(): Int = 0

    /**
     * With a null parcel nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) = dest?.writeString(writeDisplayEntity(this)) ?: Unit

}
