/*
 * Models a tweet as a parcelable data class and builds it from a twitter4j Status so it can travel
 * between Android components. The from extension flattens retweets: the Tweet keeps the retweet's
 * own id but takes text, author, counts and entities from the retweeted status, and records the
 * retweeter and retweet time separately. Quoted statuses are converted recursively into a nested
 * Tweet with the same account id.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import java.util.Date
import kotlin.jvm.JvmField
import paperparcel.PaperParcel
import paperparcel.PaperParcelable
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import twitter4j.Status

/**
 * Defaults describe a plain tweet that is not a retweet, reply or quote; displayTextStart and
 * displayTextEnd fall back to -1 when not supplied.
 */
@PaperParcel
data class Tweet(val id: Long,
                 val accountId: Long,
                 val user: User,
                 val text: String,
                 val time: Date,
                 val source: String,
                 val isFavoritedByMe: Boolean = false,
                 val isRetweetedByMe: Boolean = false,
                 val inReplyToStatusId: Long? = null,
                 val inReplyToScreenName: String? = null,
                 val inReplyToUserId: Long? = null,
                 val isRetweet: Boolean = false,
                 val retweeter: User? = null,
                 val retweetTime: Date? = null,
                 val originalId: Long? = null,
                 val favoriteCount: Int = 0,
                 val retweetCount: Int = 0,
                 val displayEntities: List<DisplayEntity>? = null,
                 val mediaEntities: List<MediaEntity>? = null,
                 val quotedTweetId: Long? = null,
                 val quoteTweet: Tweet? = null,
                 val displayTextStart: Int = -1,
                 val displayTextEnd: Int = -1) : PaperParcelable {
    /**
     * Keeps only Image, Instagram and Flickr media and drops other MediaEntity kinds; returns null
     * rather than an empty list when mediaEntities is null.
     */
    fun filterImageEntities(): List<MediaEntity>? = mediaEntities
            ?.filter { it is MediaEntity.Image
                    || it is MediaEntity.Instagram
                    || it is MediaEntity.Flickr
            }?.filterNotNull()
    /**
     * For a flattened retweet, id is the retweet's own status id, not originalId, while the screen
     * name belongs to the original author.
     */
    fun permalink(): String = "https://twitter.com/${user.screenName}/status/$id"
    /**
     * A -1 id counts as not a reply, so inReplyToStatusId = -1 gives false while 123 gives true.
     */
    fun isReply(): Boolean = inReplyToStatusId != null && inReplyToStatusId > -1
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tweet> = PaperParcelTweet.CREATOR
    }
}

/**
 * accountId defaults to -1 when the caller gives none and is passed unchanged to every nested
 * quoted tweet.
 */
fun Tweet.Companion.from(status: Status, accountId: Long = -1): Tweet =
    if (status.isRetweet) {
        // The quote comes from the retweeted status, so a retweet of a quote tweet still carries
        // its quote.
        val quotedTweet = status.retweetedStatus.quotedStatus?.let { from(it, accountId) }
        Tweet(status.id,
            accountId,
            User.from(status.retweetedStatus.user),
            status.retweetedStatus.text,
            status.retweetedStatus.createdAt,
            status.retweetedStatus.source,
            status.retweetedStatus.isFavorited,
            status.retweetedStatus.isRetweetedByMe,
            status.retweetedStatus.inReplyToStatusId,
            status.retweetedStatus.inReplyToScreenName,
            status.retweetedStatus.inReplyToUserId,
            true,
            User.from(status.user),
            status.createdAt,
            status.retweetedStatus.id,
            status.retweetedStatus.favoriteCount,
            status.retweetedStatus.retweetCount,
            status.retweetedStatus.extractDisplayEntities(),
            status.retweetedStatus.extractMediaEntities(),
            quotedTweet?.id,
            quotedTweet,
            status.retweetedStatus.displayTextRangeStart,
            status.retweetedStatus.displayTextRangeEnd
        )
    } else {
        // Non-retweets take every field from the status itself and leave retweeter, retweetTime
        // and originalId null.
        val quotedTweet = status.quotedStatus?.let { from(it, accountId) }
        Tweet(status.id,
            accountId,
            User.from(status.user),
            status.text,
            status.createdAt,
            status.source,
            status.isFavorited,
            status.isRetweetedByMe,
            status.inReplyToStatusId,
            status.inReplyToScreenName,
            status.inReplyToUserId,
            false,
            null,
            null,
            null,
            status.favoriteCount,
            status.retweetCount,
            status.extractDisplayEntities(),
            status.extractMediaEntities(),
            quotedTweet?.id,
            quotedTweet,
            status.displayTextRangeStart,
            status.displayTextRangeEnd
        )
    }
