package it.tallarel.android.fenix2.data.model

import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities

import twitter4j.Status

/**
 * For a retweet, the text, counts and entities come from the retweeted status, while the id stays
 * the retweet's own. The retweeting user and the retweet time fill separate fields.
 */
fun Tweet.Companion.from(status: Status, accountId: Long = -1): Tweet =
    if (status.isRetweet) {
        // The quoted tweet is built from the retweeted status with the same accountId. Recursion
        // continues through each level of quoted nesting.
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
        // A plain tweet leaves the retweet-only fields null and the retweet flag false.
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
