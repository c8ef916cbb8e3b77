// Stand-in for the PaperParcel runtime (paperparcel.*), which no registry serves. It is a stand-in:
// it marks the classes whose parcel codec PaperParcel<Name> is checked in next to them.
package paperparcel

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class PaperParcel
