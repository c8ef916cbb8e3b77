// Stand-in for the PaperParcel runtime (paperparcel.*), which no registry serves. It is a stand-in:
// writeToParcel hands on to the static writeToParcel of the class's codec, PaperParcel<Name> in the
// same package (a nested class A.B has the codec PaperParcelA_B).
package paperparcel

import android.os.Parcel
import android.os.Parcelable

interface PaperParcelable : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val type = javaClass
        val codecName = type.name.substringBeforeLast('.') + ".PaperParcel" + type.name.substringAfterLast('.').replace('$', '_')
        val write = Class.forName(codecName, true, type.classLoader)
            .getDeclaredMethod("writeToParcel", type, Parcel::class.java, Int::class.javaPrimitiveType)
        write.isAccessible = true
        write.invoke(null, this, dest, flags)
    }
}
