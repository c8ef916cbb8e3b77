/*
 * Keeps each account's liked tweets in the favorites_timeline table. Reading reuses
 * TweetTable.map, so the column names here must match what that mapper reads. Writing flattens a
 * twitter4j Status: values records the row key and any retweet details, then populateValues fills
 * the content columns from the tweet whose text is shown.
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

object FavoriteTimelineTable : BaseTable<Tweet>() {

    const val TABLE_NAME = "favorites_timeline"

    /**
     * The key (id, account_id) lets a tweet be stored once per account. quoted_tweet_id stays -1
     * unless the status quotes another tweet, because populateValues only sets it in that case.
     */
    override fun onCreate() = """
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

    /**
     * Databases older than version 7 get this table created.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 7) {
            db?.execSQL(onCreate())
        }
    }

    override fun map(cursor: Cursor) = TweetTable.map(cursor)
    override fun values(item: Tweet): ContentValues = throw UnsupportedOperationException()

    fun values(status: Status, accountId: Long): ContentValues {
        val result = ContentValues()
        result.put("id", status.id)
        result.put("account_id", accountId)

        // A retweet row keeps the retweet's own id, while its content comes from the original.
        // Example: retweet 500 by user 7 of tweet 300 by user 9 stores id 500, retweet_user_id 7,
        // retweet_original_id 300 and user_id 9.
        if (status.isRetweet) {
            result.put("is_retweet", true)
            result.put("retweet_user_id", status.user.id)
            result.put("retweet_time", status.createdAt.time)
            result.put("retweet_original_id", status.retweetedStatus.id)
            populateValues(status.retweetedStatus, result)
        } else {
            result.put("is_retweet", false)
            populateValues(status, result)
        }
        return result
    }

    /**
     * Fills the content columns. For a retweet, status is the retweeted tweet, so is_liked and
     * is_retweeted_by_me describe that tweet.
     */
    private fun populateValues(status: Status, values: ContentValues) {
        values.put("user_id", status.user.id)
        values.put("text", status.text)
        values.put("time", status.createdAt.time)
        values.put("source", status.source)

        values.put("display_text_start", status.displayTextRangeStart)
        values.put("display_text_end", status.displayTextRangeEnd)

        values.put("is_liked", status.isFavorited)
        values.put("is_retweeted_by_me", status.isRetweetedByMe)

        values.put("in_reply_to_status_id", status.inReplyToStatusId)
        values.put("in_reply_to_user_id", status.inReplyToUserId)
        values.put("in_reply_to_user_screen_name", status.inReplyToScreenName)

        if (status.quotedStatus != null) {
            values.put("quoted_tweet_id", status.quotedStatus.id)
        }

        // Entities are serialized to text with the same writers that DirectMessageTable uses.
        values.put("display_entities", writeDisplayEntities(status.extractDisplayEntities()))
        values.put("media_entities", writeMediaEntities(status.extractMediaEntities()))
    }
}
