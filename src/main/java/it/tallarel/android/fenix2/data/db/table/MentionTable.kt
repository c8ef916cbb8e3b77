/*
 * Stores the account's mention timeline built from twitter4j Status objects, one row per status
 * and account. values flattens a Status into columns and serialises its display and media entities
 * to text. map hands the cursor to TweetTable.map, so the column names here must stay readable by
 * that method. Only the Status-based values builds rows; the Tweet-based one throws.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities

import twitter4j.Status

object MentionTable : BaseTable<Tweet>() {

    const val TABLE_NAME = "mentions"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            id INTEGER NOT NULL,
            account_id INTEGER NOT NULL,
            user_id INTEGER NOT NULL,
            text TEXT NOT NULL,
            time INTEGER NOT NULL,
            source TEXT NOT NULL,

            display_text_start INTEGER NOT NULL,
            display_text_end INTEGER NOT NULL,

            quoted_tweet_id INTEGER DEFAULT -1,

            is_retweet INTEGER DEFAULT 0,
            retweet_user_id INTEGER,
            retweet_time INTEGER,
            retweet_original_id INTEGER,

            is_liked INTEGER DEFAULT 0,
            is_retweeted_by_me INTEGER DEFAULT 0,

            in_reply_to_status_id INTEGER,
            in_reply_to_user_id INTEGER,
            in_reply_to_user_screen_name TEXT,

            display_entities TEXT,
            media_entities TEXT,

            PRIMARY KEY(id, account_id)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun map(cursor: Cursor): Tweet = TweetTable.map(cursor)

    /**
     * For a retweet, the row keeps the retweet's own id but the content of the original. Example:
     * if user A retweets tweet 100 by user B as status 200, the row gets id 200, retweet_user_id
     * A, retweet_time of status 200 and retweet_original_id 100. It also gets user_id B, with the
     * text and time of tweet 100.
     */
    fun values(status: Status, accountId: Long): ContentValues = ContentValues().apply {
        put("id", status.id)
        put("account_id", accountId)

        if (status.isRetweet) {
            put("is_retweet", true)
            put("retweet_user_id", status.user.id)
            put("retweet_time", status.createdAt.time)
            put("retweet_original_id", status.retweetedStatus.id)
            populateValues(status.retweetedStatus, this)
        } else {
            put("is_retweet", false)
            populateValues(status, this)
        }
    }

    private fun populateValues(status: Status, values: ContentValues) {
        values.run {
            put("user_id", status.user.id)
            put("text", status.text)
            put("time", status.createdAt.time)
            put("source", status.source)
            put("display_text_start", status.displayTextRangeStart)
            put("display_text_end", status.displayTextRangeEnd)

            put("is_liked", status.isFavorited)
            put("is_retweeted_by_me", status.isRetweetedByMe)

            put("in_reply_to_status_id", status.inReplyToStatusId)
            put("in_reply_to_user_id", status.inReplyToUserId)
            put("in_reply_to_user_screen_name", status.inReplyToScreenName)

            // Without a quoted status the column is left out, so an inserted row takes the DEFAULT
            // -1.
            if (status.quotedStatus != null) {
                put("quoted_tweet_id", status.quotedStatus.id)
            }

            // Entities are extracted from the status and kept as serialised text, since the schema
            // has only TEXT columns for them.
            val displayEntities = status.extractDisplayEntities()
            put("display_entities", displayEntities.writeDisplayEntities())

            val mediaEntities = status.extractMediaEntities()
            put("media_entities", mediaEntities.writeMediaEntities())
        }
    }

    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }
}
