package it.tallarel.android.fenix2.tweet.entities.media

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
sealed class MediaEntity(val thumbUrl: String, val url: String) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaEntity> = object : Parcelable.Creator<MediaEntity> {
            override fun createFromParcel(`in`: Parcel): MediaEntity {
                // A missing string throws IllegalStateException before readMediaEntity runs.
                val encodedEntity = checkNotNull(`in`.readString())
                return readMediaEntity(encodedEntity)!!
            }

            override fun newArray(size: Int): Array<out MediaEntity?> = arrayOfNulls<MediaEntity>(size)

        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) = dest?.writeString(writeMediaEntity(this)) ?: Unit

    /**
     * Only url and thumbUrl count, so different subclasses with equal URLs are equal, and videoId
     * and variants are ignored.
     */
    override fun equals(other: Any?) = other is MediaEntity
            && url == other.url
            && thumbUrl == other.thumbUrl

    override fun hashCode() = 31 * url.hashCode() + thumbUrl.hashCode()

    class Image(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Youtube(val videoId: String, thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Vine(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Instagram(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Flickr(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    /**
     * Video passes thumbUrl as url too, so its playable addresses exist only in variants.
     */
    open class Video(thumbUrl: String, val variants: List<Variant>) : MediaEntity(thumbUrl, thumbUrl) {
        data class Variant(val bitrate: Int, val contentType: String, val url: String)
    }

    class Gif(thumbUrl: String, variants: List<Video.Variant>) : Video(thumbUrl, variants)
}
