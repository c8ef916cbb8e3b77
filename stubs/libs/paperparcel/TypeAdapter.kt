// Stand-in for the PaperParcel runtime (paperparcel.*), which no registry serves. It is a stand-in:
// reads and writes one value of type T from and to a Parcel.
package paperparcel

import android.os.Parcel

interface TypeAdapter<T> {
    fun readFromParcel(source: Parcel): T
    fun writeToParcel(value: T, dest: Parcel, flags: Int)
}
