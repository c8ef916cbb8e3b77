/*
 * Represents linked spans of tweet or message text (URLs, hashtags, mentions and media) as
 * DisplayEntity objects, builds them from a twitter4j Status, EntitySupport or DirectMessageEvent,
 * and stores them in a tab- and newline-separated text form. Parcelable support uses that same
 * text form: writeToParcel stores the string from writeDisplayEntity and CREATOR parses it back
 * with readDisplayEntity, so the writer and the reader must change together. For a Status, the
 * twitter-text Extractor rescans the text, and its indices replace the reported ones when the
 * values match; the other sources keep the reported indices. Every extract function returns its
 * entities sorted by startIndex.
 */
package it.tallarel.android.fenix2.tweet.entities.display

import android.os.Parcel
import android.os.Parcelable
import com.twitter.Extractor
import twitter4j.DirectMessageEvent
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.extendedMediaEntities

/**
 * Base for one span located by startIndex and endIndex; subclasses carry the payload and may
 * supply replacement text through getDisplayText.
 */
abstract class DisplayEntity(val startIndex: Int, val endIndex: Int) :
        Comparable<DisplayEntity>,
        Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DisplayEntity> = object : Parcelable.Creator<DisplayEntity> {
            override fun createFromParcel(`in`: Parcel): DisplayEntity {
                // checkNotNull throws IllegalStateException for a null string. The !! below throws
                // when readDisplayEntity returns null for an unknown tag, including the "invalid"
                // tag that writeDisplayEntity writes for any subclass it does not list.
                val encodedEntity = checkNotNull(`in`.readString())
                return readDisplayEntity(encodedEntity)!!
            }

            override fun newArray(size: Int): Array<out DisplayEntity?> = arrayOfNulls<DisplayEntity>(size)
        }
    }

    /**
     * The base returns null; MediaEntity and UrlEntity override this, and HashtagEntity and
     * UserMentionEntity keep the null.
     */
    open fun getDisplayText(showTweetLinks: Boolean = false): String? = null

    /**
     * Orders by start index only. Entities with the same start compare as 0, and the stable
     * sorted() then keeps them in concatenation order: urls, hashtags, mentions, media.
     */
    override fun compareTo(other: DisplayEntity) = startIndex - other.startIndex

    override fun describeContents(): Int = 0

    /**
     * With a null Parcel nothing is written and Unit is returned.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) = dest?.writeString(writeDisplayEntity(this)) ?: Unit

}

/**
 * For each reported entity, the first extracted entity of the same type and value still in the
 * pool supplies start and end; otherwise the reported indices are kept. For example, with the same
 * hashtag twice in the text and two hashtag entries, the first entry takes the first match, which
 * is removed, and the second entry takes the next one.
 */
fun extractDisplayEntities(status: Status): List<DisplayEntity> {
    // Indices found locally in the text take precedence over the reported ones; each match is used only once
    val manualEntities = Extractor().extractEntitiesWithIndices(status.text)

    val urlEntities = status.urlEntities.map { url ->
        val extracted = manualEntities.find { it.type == Extractor.Entity.Type.URL && it.value == url.url }
        if (extracted != null) {
            manualEntities.remove(extracted)
            UrlEntity(
                    url.url,
                    url.displayURL,
                    url.expandedURL,
                    extracted.start,
                    extracted.end
            )
        } else {
            UrlEntity(
                    url.url,
                    url.displayURL,
                    url.expandedURL,
                    url.start,
                    url.end
            )
        }
    }

    val hashtagEntities = status.hashtagEntities.map { h ->
        val extracted = manualEntities.find { it.type == Extractor.Entity.Type.HASHTAG && it.value == h.text }
        if (extracted != null) {
            manualEntities.remove(extracted)
            HashtagEntity(
                    h.text,
                    extracted.start,
                    extracted.end
            )
        } else {
            HashtagEntity(
                    h.text,
                    h.start,
                    h.end
            )
        }
    }

    val mentionEntities = status.userMentionEntities.map { u ->
        val extracted = manualEntities.find { it.type == Extractor.Entity.Type.MENTION && it.value == u.screenName }
        if (extracted != null) {
            manualEntities.remove(extracted)
            UserMentionEntity(
                    u.id,
                    u.name,
                    u.screenName,
                    extracted.start,
                    extracted.end
            )
        } else {
            UserMentionEntity(
                    u.id,
                    u.name,
                    u.screenName,
                    u.start,
                    u.end
            )
        }
    }

    // Extended media is used only when mediaEntities is empty, so the two lists are never merged.
    val mediaEntities:List<DisplayEntity> = when {
        // Null elements are dropped.
        status.mediaEntities.isNotEmpty() -> status.mediaEntities.
                filterNotNull().
                map { m ->
                    val extracted = manualEntities.find { it.type == Extractor.Entity.Type.URL && it.value == m.url }
                    if (extracted != null) {
                        manualEntities.remove(extracted)
                        MediaEntity(
                                extracted.start,
                                extracted.end
                        )
                    } else {
                        MediaEntity(
                                m.start,
                                m.end
                        )
                    }
                }
        status.extendedMediaEntities.isNotEmpty() -> status.extendedMediaEntities.
                filterNotNull().
                map { m ->
                    val extracted = manualEntities.find { it.type == Extractor.Entity.Type.URL && it.value == m.url }
                    if (extracted != null) {
                        manualEntities.remove(extracted)
                        MediaEntity(
                                extracted.start,
                                extracted.end
                        )
                    } else {
                        MediaEntity(
                                m.start,
                                m.end
                        )
                    }
                }
        else -> emptyList()
    }
    return (urlEntities + hashtagEntities + mentionEntities + mediaEntities).sorted()
}

/**
 * Uses the reported indices as they are, with no rescan of the text, and otherwise builds the same
 * kinds of entity as the Status version.
 */
fun extractDisplayEntities(entitySupport: EntitySupport): List<DisplayEntity> {
    val urlEntities = entitySupport.urlEntities.map { url -> UrlEntity(
            url.url,
            url.displayURL,
            url.expandedURL,
            url.start,
            url.end
    ) }

    val hashtagEntities = entitySupport.hashtagEntities.map { h->HashtagEntity(
            h.text,
            h.start,
            h.end
    ) }

    val mentionEntities = entitySupport.userMentionEntities.map { u->UserMentionEntity(
            u.id,
            u.name,
            u.screenName,
            u.start,
            u.end
    ) }

    val mediaEntities:List<DisplayEntity> = when {
        entitySupport.mediaEntities.isNotEmpty() -> entitySupport.mediaEntities.
                filterNotNull().
                map { m->MediaEntity(
                        m.start,
                        m.end
                ) }
        entitySupport.extendedMediaEntities.isNotEmpty() -> entitySupport.extendedMediaEntities.
                filterNotNull().
                map { m->MediaEntity(
                        m.start,
                        m.end
                ) }
        else -> emptyList()
    }
    return (urlEntities + hashtagEntities + mentionEntities + mediaEntities).sorted()
}

/**
 * Direct message events contribute only mediaEntities; there is no extended-media fallback here.
 */
fun extractDisplayEntities(messageEvent: DirectMessageEvent): List<DisplayEntity> {
    val urlEntities = messageEvent.urlEntities.map { url -> UrlEntity(
            url.url,
            url.displayURL,
            url.expandedURL,
            url.start,
            url.end
    ) }

    val hashtagEntities = messageEvent.hashtagEntities.map { h->HashtagEntity(
            h.text,
            h.start,
            h.end
    ) }

    val mentionEntities = messageEvent.userMentionEntities.map { u->UserMentionEntity(
            u.id,
            u.name,
            u.screenName,
            u.start,
            u.end
    ) }

    val mediaEntities:List<DisplayEntity> = when {
        messageEvent.mediaEntities.isNotEmpty() -> messageEvent.mediaEntities.
                filterNotNull().
                map { m->MediaEntity(
                        m.start,
                        m.end
                ) }
        else -> emptyList()
    }
    return (urlEntities + hashtagEntities + mentionEntities + mediaEntities).sorted()
}

/**
 * Fields are written without escaping, so a field value must not contain a tab or a newline, or
 * the fixed token positions that readDisplayEntity relies on will shift.
 */
private var tokenSeparator = "\t"
private var entitySeparator = "\n"

/**
 * Each record is a kind tag, then the kind's fields, then start and end as the last two tokens.
 * For example, HashtagEntity("kotlin", 5, 12) becomes "hashtag", "kotlin", "5", "12" joined by
 * tabs, and a MediaEntity from 0 to 23 becomes "media", "0", "23".
 */
fun writeDisplayEntity(e: DisplayEntity): String =
        (when(e) {
            is UrlEntity -> "url$tokenSeparator${e.url}$tokenSeparator${e.displayUrl}$tokenSeparator${e.resolvedUrl}"
            is UserMentionEntity -> "user$tokenSeparator${e.userId}$tokenSeparator${e.username}$tokenSeparator${e.userScreenName}"
            is HashtagEntity -> "hashtag$tokenSeparator${e.text}"
            is MediaEntity -> "media"
            else -> "invalid"
        }).run{
            "$this$tokenSeparator${e.startIndex}$tokenSeparator${e.endIndex}"
        }

/**
 * Reads tokens by fixed position, mirroring writeDisplayEntity. An unknown tag or an empty string
 * gives null, too few tokens throw IndexOutOfBoundsException, and a non-numeric index or id throws
 * NumberFormatException.
 */
fun readDisplayEntity(value: String): DisplayEntity? {
    val tokens = value.split(tokenSeparator)
    return when(tokens[0]){
        "url"-> UrlEntity(tokens[1], tokens[2], tokens[3], tokens[4].toInt(), tokens[5].toInt())
        "user"-> UserMentionEntity(tokens[1].toLong(), tokens[2], tokens[3], tokens[4].toInt(), tokens[5].toInt())
        "hashtag"-> HashtagEntity(tokens[1], tokens[2].toInt(), tokens[3].toInt())
        "media"-> MediaEntity(tokens[1].toInt(), tokens[2].toInt())
        else -> null
    }
}

/**
 * An empty list gives the empty string, which readDisplayEntities turns back into an empty list.
 */
fun writeDisplayEntities(entities: List<DisplayEntity>): String{
    return entities.map{ writeDisplayEntity(it)}.joinToString(entitySeparator)
}

fun readDisplayEntities(value: String?): List<DisplayEntity>? {
  // Null input gives null. Tokens that read as no entity, such as the one empty token that
  // splitting "" yields, are dropped.
  return value?.split(entitySeparator)?.mapNotNull{readDisplayEntity(it)}
}

/**
 * Each extension would compile to the same JVM signature as the top-level function it wraps, such
 * as readDisplayEntities(String), so JvmName gives it a separate name. The three extract wrappers
 * can share one name because their parameter types differ.
 */
@JvmName("readDisplayEntitiesOf") fun String?.readDisplayEntities(): List<DisplayEntity>? = readDisplayEntities(this)
@JvmName("writeDisplayEntitiesOf") fun List<DisplayEntity>.writeDisplayEntities(): String = writeDisplayEntities(this)
@JvmName("extractDisplayEntitiesOf") fun Status.extractDisplayEntities(): List<DisplayEntity> = extractDisplayEntities(this)
@JvmName("extractDisplayEntitiesOf") fun EntitySupport.extractDisplayEntities(): List<DisplayEntity> = extractDisplayEntities(this)
@JvmName("extractDisplayEntitiesOf") fun DirectMessageEvent.extractDisplayEntities(): List<DisplayEntity> = extractDisplayEntities(this)
