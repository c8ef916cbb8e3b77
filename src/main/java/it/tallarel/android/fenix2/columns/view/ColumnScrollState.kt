/*
 * Parcelable snapshot of a column's scroll position, holding an item id and an offset. Parceling
 * is generated by PaperParcel.
 */
package it.tallarel.android.fenix2.columns.view

import android.os.Parcelable

import kotlin.jvm.JvmField

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class ColumnScrollState(
        val scrollItemId: Long,
        val scrollOffset: Int
) : PaperParcelable {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ColumnScrollState> = PaperParcelColumnScrollState.CREATOR
    }
}
