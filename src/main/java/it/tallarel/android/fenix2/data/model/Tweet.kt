package it.tallarel.android.fenix2.data.model

import android.os.Parcelable
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import java.util.Date
import kotlin.jvm.JvmField
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

/**
 * PaperParcel generates PaperParcelTweet, which supplies the creator below.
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
     * Returns null rather than an empty list when mediaEntities is null; only Image, Instagram and
     * Flickr entries survive.
     */
    fun filterImageEntities(): List<MediaEntity>? = mediaEntities
            ?.filter { it is MediaEntity.Image
                    || it is MediaEntity.Instagram
                    || it is MediaEntity.Flickr
            }?.filterNotNull()
    fun permalink(): String = "https://twitter.com/${user.screenName}/status/$id"
    /**
     * A negative inReplyToStatusId, such as -1, counts as not a reply, the same as null.
     */
    fun isReply(): Boolean = inReplyToStatusId != null && inReplyToStatusId > -1
    companion object {
        /**
         * Android looks up CREATOR as a static field, so it must be exposed with JvmField.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Tweet> = PaperParcelTweet.CREATOR
    }
}
