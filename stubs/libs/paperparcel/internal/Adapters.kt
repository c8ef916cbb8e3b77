// Stand-in for the PaperParcel runtime's adapters (paperparcel.internal.*), which no registry serves.
// It is a stand-in: the adapters and helpers the checked-in PaperParcel* codecs call, writing to and
// reading from a real android.os.Parcel.
package paperparcel.internal

import android.os.Parcel
import android.os.Parcelable
import paperparcel.TypeAdapter

object StaticAdapters {
    /** Null-safe: Parcel.writeString takes null. */
    @JvmField
    val STRING_ADAPTER: TypeAdapter<String?> = object : TypeAdapter<String?> {
        override fun readFromParcel(source: Parcel): String? = source.readString()
        override fun writeToParcel(value: String?, dest: Parcel, flags: Int) = dest.writeString(value)
    }

    @JvmField
    val LONG_ADAPTER: TypeAdapter<Long> = object : TypeAdapter<Long> {
        override fun readFromParcel(source: Parcel): Long = source.readLong()
        override fun writeToParcel(value: Long, dest: Parcel, flags: Int) = dest.writeLong(value)
    }
}

object Utils {
    /** Reads what writeNullable wrote: a presence flag, then the value. */
    @JvmStatic
    fun <T> readNullable(source: Parcel, adapter: TypeAdapter<T>): T? =
        if (source.readInt() == 1) adapter.readFromParcel(source) else null

    @JvmStatic
    fun <T> writeNullable(value: T?, dest: Parcel, flags: Int, adapter: TypeAdapter<T>) {
        if (value == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            adapter.writeToParcel(value, dest, flags)
        }
    }
}

/** The size, then each item through the item adapter. Reads back a mutable list. */
class ListAdapter<T>(private val itemAdapter: TypeAdapter<T>) : TypeAdapter<MutableList<T>> {
    override fun readFromParcel(source: Parcel): MutableList<T> {
        val size = source.readInt()
        val list = ArrayList<T>(size)
        repeat(size) { list.add(itemAdapter.readFromParcel(source)) }
        return list
    }

    override fun writeToParcel(value: MutableList<T>, dest: Parcel, flags: Int) {
        dest.writeInt(value.size)
        value.forEach { itemAdapter.writeToParcel(it, dest, flags) }
    }
}

/** Writes the constant's name. */
class EnumAdapter<T : Enum<T>>(private val enumClass: Class<T>) : TypeAdapter<T> {
    override fun readFromParcel(source: Parcel): T = java.lang.Enum.valueOf(enumClass, source.readString())
    override fun writeToParcel(value: T, dest: Parcel, flags: Int) = dest.writeString(value.name)
}

/**
 * Writes the value with its class name (Parcel.writeParcelable, null allowed) and reads it back through
 * that class's CREATOR. The codecs always pass a null creator.
 */
class ParcelableAdapter<T : Parcelable>(creator: Parcelable.Creator<T>?) : TypeAdapter<T?> {
    override fun readFromParcel(source: Parcel): T? = source.readParcelable<T>(ParcelableAdapter::class.java.classLoader)
    override fun writeToParcel(value: T?, dest: Parcel, flags: Int) = dest.writeParcelable(value, flags)
}
