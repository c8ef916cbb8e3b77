/*
 * Defines the sealed MediaEntity kinds attached to a tweet or message, a tab- and
 * newline-separated text form for them that also backs Parcelable, and extractors that build them
 * from twitter4j objects. Extraction combines the media the API attached with media recognised in
 * expanded link URLs by the parsers list, and puts the link-derived entities first. share loads an
 * entity's url as a bitmap through Glide, writes it as a JPEG into the external cache and offers
 * it in a share chooser through a FileProvider URI.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import twitter4j.DirectMessage
import twitter4j.DirectMessageEvent
import twitter4j.Status
import twitter4j.URLEntity
import twitter4j.extendedMediaEntities
import java.io.File
import java.io.FileOutputStream

/**
 * Subclasses declare no CREATOR; the base CREATOR rebuilds the right subclass from the tag that
 * writeMediaEntity writes.
 */
@SuppressLint("ParcelCreator")
sealed class MediaEntity(val thumbUrl: String, val url: String) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaEntity> = object : Parcelable.Creator<MediaEntity> {
            override fun createFromParcel(`in`: Parcel): MediaEntity {
                // A null string throws IllegalStateException, and an unknown tag makes
                // readMediaEntity return null, so the !! throws.
                val encodedEntity = checkNotNull(`in`.readString())
                return readMediaEntity(encodedEntity)!!
            }

            override fun newArray(size: Int): Array<out MediaEntity?> = arrayOfNulls<MediaEntity>(size)

        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) = dest?.writeString(writeMediaEntity(this)) ?: Unit

    /**
     * Equality ignores the subclass and any extra fields: an Image and a Flickr with the same two
     * urls are equal, as are two Videos with the same thumbnail but different variants.
     */
    override fun equals(other: Any?) = other is MediaEntity
            && url == other.url
            && thumbUrl == other.thumbUrl

    /**
     * Uses the same two fields as equals, so equal entities hash alike.
     */
    override fun hashCode() = 31 * url.hashCode() + thumbUrl.hashCode()

    class Image(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Youtube(val videoId: String, thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Vine(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Instagram(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    class Flickr(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    /**
     * A Video passes thumbUrl as url too, so its url is the thumbnail; the playable addresses are
     * only in variants.
     */
    open class Video(thumbUrl: String, val variants: List<Variant>) : MediaEntity(thumbUrl, thumbUrl) {
        data class Variant(val bitrate: Int, val contentType: String, val url: String)
    }

    /**
     * Gif extends Video, so any check for MediaEntity.Video also accepts a Gif.
     */
    class Gif(thumbUrl: String, variants: List<Video.Variant>) : Video(thumbUrl, variants)
}

private const val entitySeparator = "\n"
private const val tokenSeparator = "\t"

/**
 * parseEntity consults the parsers in this order, but their host checks do not overlap, so at most
 * one of them accepts a given link.
 */
private val parsers = arrayOf<MediaParser>(VineParser(), InstagramParser(), YoutubeParser(), FlickrParser())

fun writeMediaEntity(entity: MediaEntity): String {
    // Gif is tested before Video because a Gif also passes the Video check and would otherwise be
    // written with the video tag. A Video with thumbnail T and one variant (832000, video/mp4, A)
    // becomes video, 1, 832000, video/mp4, A, T, T joined by tabs.
    val data = when (entity) {
        is MediaEntity.Image -> "image"
        is MediaEntity.Youtube -> "youtube$tokenSeparator${entity.videoId}"
        is MediaEntity.Vine -> "vine"
        is MediaEntity.Gif -> "gif$tokenSeparator${entity.variants.size}$tokenSeparator${entity.variants.map { "${it.bitrate}$tokenSeparator${it.contentType}$tokenSeparator${it.url}" }.joinToString(tokenSeparator)}"
        is MediaEntity.Video -> "video$tokenSeparator${entity.variants.size}$tokenSeparator${entity.variants.map { "${it.bitrate}$tokenSeparator${it.contentType}$tokenSeparator${it.url}" }.joinToString(tokenSeparator)}"
        is MediaEntity.Instagram -> "instagram"
        is MediaEntity.Flickr -> "flickr"
    }
    // thumbUrl and url always close the record; for youtube the video id sits between the tag and
    // the thumbnail, giving four tokens.
    return "$data$tokenSeparator${entity.thumbUrl}$tokenSeparator${entity.url}"
}

fun readMediaEntity(value: String): MediaEntity? {
    val parts = value.split(tokenSeparator)
    return when(parts[0]) {
        "image" -> MediaEntity.Image(parts[1], parts[2])
        "flickr" -> MediaEntity.Flickr(parts[1], parts[2])
        "instagram" -> MediaEntity.Instagram(parts[1], parts[2])
        "vine" -> MediaEntity.Vine(parts[1], parts[2])
        "youtube" -> MediaEntity.Youtube(parts[1], parts[2], parts[3])
        "video" -> {
            val variantsCount = parts[1].toInt()
            // Variant triples start at index 2 and then every third index. For 2 variants the
            // range 2..7 step 3 yields 2 and 5, and the thumbnail is at 2 + 2*3 = 8. With 0
            // variants the range is empty and the thumbnail is parts[2]. The trailing url token is
            // not read, since Video takes its url from thumbUrl.
            val variants = (2..variantsCount*3+1 step 3 ).map {
                MediaEntity.Video.Variant(parts[it].toInt(), parts[it+1], parts[it+2])
            }
            val thumbUrl = parts[2+variantsCount*3]
            MediaEntity.Video(thumbUrl, variants)
        }
        "gif" -> {
            val variantsCount = parts[1].toInt()
            val variants = (2..variantsCount*3+1 step 3).map {
                MediaEntity.Video.Variant(parts[it].toInt(), parts[it+1], parts[it+2])
            }
            val thumbUrl = parts[2+variantsCount*3]
            MediaEntity.Gif(thumbUrl, variants)
        }
        else -> null
    }
}

/**
 * Every element must be non-null, since the !! throws on a null one; an empty list gives the empty
 * string.
 */
fun writeMediaEntities(entities: List<MediaEntity?>): String =
        entities.mapNotNull { writeMediaEntity(it!!) }.joinToString(entitySeparator)

/**
 * Records of no known kind, such as the one empty record that an empty string yields, are dropped.
 */
fun readMediaEntities(value: String?): List<MediaEntity>? {
    if (value == null)
        return null

    return value.split(entitySeparator)
            .mapNotNull { readMediaEntity(it) }
}

/**
 * JvmName keeps each extension from clashing with the top-level function of the same JVM signature
 * that it wraps.
 */
@JvmName("writeMediaEntityOf") fun MediaEntity.writeMediaEntity(): String = writeMediaEntity(this)
@JvmName("readMediaEntityOf") fun String.readMediaEntity(): MediaEntity? = readMediaEntity(this)
@JvmName("writeMediaEntitiesOf") fun List<MediaEntity?>.writeMediaEntities(): String = writeMediaEntities(this)
@JvmName("readMediaEntitiesOf") fun String?.readMediaEntities(): List<MediaEntity>? = readMediaEntities(this)
@JvmName("extractMediaEntitiesOf") fun Status.extractMediaEntities(): List<MediaEntity> = extractMediaEntities(this)
@JvmName("extractMediaEntitiesOf") fun DirectMessage.extractMediaEntities(): List<MediaEntity> = extractMediaEntities(this)
@JvmName("extractMediaEntitiesOf") fun DirectMessageEvent.extractMediaEntities(): List<MediaEntity> = extractMediaEntities(this)


/**
 * Takes typed media from extendedMediaEntities when there is any, otherwise treats every
 * mediaEntities item as a photo. Types other than photo, video and animated_gif become null and
 * are dropped below.
 */
fun extractMediaEntities(status: Status): List<MediaEntity> {
    val entities = if (status.extendedMediaEntities.isNotEmpty()) {
        status.extendedMediaEntities.map {
            when (it.type) {
                "photo" -> MediaEntity.Image(it.mediaURL, it.mediaURL)
                "video" -> MediaEntity.Video(it.mediaURL, variants =  it.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) })
                "animated_gif" -> MediaEntity.Gif(it.mediaURL, variants =  it.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) })
                else -> null
            }
        }
    } else {
        status.mediaEntities.map { MediaEntity.Image(it.mediaURL, it.mediaURL) }
    }

    val otherUrls = status.urlEntities.map {
        parseEntity(it)
    }

    // Media found in links comes first in the result, followed by the attached media.
    return otherUrls.filterNotNull() + entities.filterNotNull()
}

/**
 * Direct messages carry no variant list here, so a video or GIF gets a single video/mp4 variant
 * with bitrate 0 that points at mediaURLHttps, with mediaURL as the thumbnail.
 */
fun extractMediaEntities(message: DirectMessage): List<MediaEntity> {
    val entities = message.mediaEntities.map {
        when (it.type) {
            "photo" -> MediaEntity.Image(it.mediaURL, it.mediaURL)
            "video" -> MediaEntity.Video(it.mediaURL, variants = listOf(MediaEntity.Video.Variant(0, "video/mp4", it.mediaURLHttps)))
            "animated_gif" -> MediaEntity.Gif(it.mediaURL, variants = listOf(MediaEntity.Video.Variant(0, "video/mp4", it.mediaURLHttps)))
            else -> null
        }
    }

    val otherUrls = message.urlEntities.map {
        parseEntity(it)
    }

    return otherUrls.filterNotNull() + entities.filterNotNull()
}

/**
 * Builds entities the same way as the DirectMessage version, from the event's media and url
 * entities.
 */
fun extractMediaEntities(message: DirectMessageEvent): List<MediaEntity> {
    val entities = message.mediaEntities.map {
        when (it.type) {
            "photo" -> MediaEntity.Image(it.mediaURL, it.mediaURL)
            "video" -> MediaEntity.Video(it.mediaURL, variants = listOf(MediaEntity.Video.Variant(0, "video/mp4", it.mediaURLHttps)))
            "animated_gif" -> MediaEntity.Gif(it.mediaURL, variants = listOf(MediaEntity.Video.Variant(0, "video/mp4", it.mediaURLHttps)))
            else -> null
        }
    }

    val otherUrls = message.urlEntities.map {
        parseEntity(it)
    }

    return otherUrls.filterNotNull() + entities.filterNotNull()
}

private fun parseEntity(urlEntity: URLEntity): MediaEntity? {
    // Parsers see the expanded URL, not the short link, so a link is only recognised when its
    // expanded host is one they accept.
    val uri = Uri.parse(urlEntity.expandedURL)
    // Every parser is tried; the first non-null result wins
    return parsers.map { it.parse(uri) }.filterNotNull().firstOrNull()
}

/**
 * Shares only supports images
 */
fun MediaEntity.share(activity: Activity) {
    // Int.MIN_VALUE on both sides is Glide's original-size value, so the bitmap is not scaled
    // down. For a Video or Gif, url equals thumbUrl, so the thumbnail is what gets shared.
    Glide.with(activity).load(url).asBitmap().into(object : SimpleTarget<Bitmap>(Int.MIN_VALUE, Int.MIN_VALUE) {
        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
            // A null bitmap opens no chooser, and load failures are not handled here.
            resource?.let {
                val dir = File(activity.externalCacheDir, "share_cache")

                dir.mkdirs()

                // The fixed name means each share overwrites the previous image.jpg in
                // share_cache.
                val imageFile = File(dir, "image.jpg")
                FileOutputStream(imageFile).use { os ->
                    it.compress(Bitmap.CompressFormat.JPEG, 100, os)

                    // getUriForFile throws if the provider registered under this authority does
                    // not cover the share_cache directory.
                    val uri = FileProvider.getUriForFile(activity, "it.tallarel.android.fenix2.preview.fileprovider", imageFile)


                    // The chooser is started only after compress has written the whole JPEG to the
                    // file.
                    ShareCompat.IntentBuilder.from(activity)
                            .setType("image/*")
                            .setStream(uri)
                            .let {
                                activity.startActivity(it.createChooserIntent())
                            }
                }
            }
        }
    })

}

/**
 * Java-callable form that takes the entity as a parameter; its JvmName keeps it from clashing with
 * the extension's identical JVM signature.
 */
@JvmName("shareWith") fun share(entity: MediaEntity, activity: Activity) = entity.share(activity)
