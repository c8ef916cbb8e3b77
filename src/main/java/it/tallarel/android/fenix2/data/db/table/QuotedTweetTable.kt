/*
 * Stores the tweet quoted by a stored parent tweet, one row per quoted tweet, parent, account and
 * column, with every column name prefixed quoted_. values flattens a twitter4j Status together
 * with the parent's keys. Rows are not read back through this object, since map and the
 * Tweet-based values throw. The foreign key ties each row to its parent in tweets, so with SQLite
 * foreign key enforcement on, deleting the parent row also deletes its quoted row.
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

object QuotedTweetTable : BaseTable<Tweet>() {

    const val TABLE_NAME = "quoted_tweet"

    /**
     * PARENT_ID, ACCOUNT_ID and COLUMN_ID together name the parent row in tweets.
     */
    const val PARENT_ID = "parent_id"
    const val COLUMN_ID = "quoted_column_id"

    const val ID = "quoted_id"
    const val ACCOUNT_ID = "quoted_account_id"

    const val USER_ID = "quoted_user_id"
    const val USER_NAME = "quoted_user_name"
    const val USER_SCREEN_NAME = "quoted_user_screen_name"
    const val USER_PROFILE_IMAGE_URL = "quoted_user_profile_image_url"
    const val USER_BACKGROUND_IMAGE_URL = "quoted_user_background_image_url"
    const val USER_DESCRIPTION = "quoted_user_description"
    const val USER_IS_VERIFIED = "quoted_user_is_verified"

    const val TEXT = "quoted_text"
    const val TIME = "quoted_time"
    const val SOURCE = "quoted_source"

    const val DISPLAY_TEXT_START = "quoted_display_text_start"
    const val DISPLAY_TEXT_END = "quoted_display_text_end"

    const val DISPLAY_ENTITIES = "quoted_display_entities"
    const val MEDIA_ENTITIES = "quoted_media_entities"

    const val IN_REPLY_TO_STATUS_ID = "quoted_in_reply_to_status_id"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $PARENT_ID INTEGER NOT NULL,
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $COLUMN_ID INTEGER NOT NULL,

            $USER_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $SOURCE TEXT NOT NULL,

            $IN_REPLY_TO_STATUS_ID INTEGER,

            $DISPLAY_TEXT_START INTEGER NOT NULL,
            $DISPLAY_TEXT_END INTEGER NOT NULL,

            $DISPLAY_ENTITIES TEXT,
            $MEDIA_ENTITIES TEXT,

            PRIMARY KEY($ID, $PARENT_ID, $ACCOUNT_ID, $COLUMN_ID),
            FOREIGN KEY($PARENT_ID, $ACCOUNT_ID, $COLUMN_ID) REFERENCES tweets(id, account_id, column_id) ON DELETE CASCADE
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        when {
            // Databases older than version 4 get the reply-to column added; new ones already have
            // it from onCreate.
            oldVersion < 4 -> db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $IN_REPLY_TO_STATUS_ID INTEGER;")
        }
    }

    override fun map(cursor: Cursor): Tweet {
        throw UnsupportedOperationException()
    }

    /**
     * ID holds the given status's id even when it is a retweet, while the content columns come
     * from the original. Example: a parent quoting retweet 200 of tweet 100 by user B stores
     * quoted_id 200 with quoted_user_id B and the text of tweet 100.
     */
    fun values(status: Status, parentId: Long, accountId: Long, columnId: Long): ContentValues = ContentValues().apply {
        put(ID, status.id)
        put(ACCOUNT_ID, accountId)

        put(PARENT_ID, parentId)
        put(COLUMN_ID, columnId)

        if (status.isRetweet) {
            populateValues(status.retweetedStatus, this)
        } else {
            populateValues(status, this)
        }
    }

    private fun populateValues(status: Status, values: ContentValues) {
        values.run {
            // Only the author's id is stored, not the author's profile.
            put(USER_ID, status.user.id)
            put(TEXT, status.text)
            put(TIME, status.createdAt.time)
            put(SOURCE, status.source)
            put(DISPLAY_TEXT_START, status.displayTextRangeStart)
            put(DISPLAY_TEXT_END, status.displayTextRangeEnd)

            put(IN_REPLY_TO_STATUS_ID, status.inReplyToStatusId)

            // Entities go in as serialised text, matching the TEXT entity columns.
            val displayEntities = status.extractDisplayEntities()
            put(DISPLAY_ENTITIES, displayEntities.writeDisplayEntities())

            val mediaEntities = status.extractMediaEntities()
            put(MEDIA_ENTITIES, mediaEntities.writeMediaEntities())
        }
    }

    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }
}
