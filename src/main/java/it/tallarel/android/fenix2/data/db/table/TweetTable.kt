/*
 * Stores timeline tweets per account and per column in the tweets table and rebuilds Tweet models,
 * with author, retweeter and quoted tweet, from query cursors. Writing starts from a twitter4j
 * Status: the three-argument values records the key and retweet columns, then populateValues fills
 * the content columns from whichever status carries the text. Reading goes the other way in map,
 * which expects a cursor that carries author, retweeter and quoted_* columns this table does not
 * define. The Tweet overload of values throws, so a Tweet model cannot be written back directly.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities
import it.tallarel.android.fenix2.util.getBoolean
import it.tallarel.android.fenix2.util.getDate
import it.tallarel.android.fenix2.util.getInt
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getLongOrNull
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

import twitter4j.Status

object TweetTable : BaseTable<Tweet>() {
    const val TABLE_NAME = "tweets"

    /**
     * Names the timeline column the row belongs to; with ID and ACCOUNT_ID it forms the primary
     * key, so the same tweet can be stored once for each account and column.
     */
    const val COLUMN_ID = "column_id"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val USER_ID = "user_id"
    const val TEXT = "text"
    const val TIME = "time"
    const val SOURCE = "source"

    const val IS_FAVORITED_BY_ME = "is_liked"
    const val IS_RETWEETED_BY_ME = "is_retweeted_by_me"

    const val IN_REPLY_TO_USER_ID = "in_reply_to_user_id"
    const val IN_REPLY_TO_USER_SCREEN_NAME = "in_reply_to_user_screen_name"
    const val IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id"

    const val QUOTED_TWEET_ID = "quoted_tweet_id"

    const val IS_RETWEET = "is_retweet"
    const val RETWEET_USER_ID = "retweet_user_id"
    const val RETWEET_TIME = "retweet_time"
    const val RETWEET_ORIGINAL_ID = "retweet_original_id"

    /**
     * None of the USER_* or RETWEETER_* columns, nor the quoted_* literals used in map, are
     * created by onCreate; map reads them by name, so the cursor must come from a query that
     * supplies them under exactly these names.
     */
    const val USER_NAME = "user_name"
    const val USER_SCREEN_NAME = "user_screen_name"
    const val USER_PROFILE_IMAGE_URL = "user_profile_image_url"
    const val USER_DESCRIPTION = "user_description"
    const val USER_BACKGROUND_IMAGE_URL = "user_background_image_url"
    const val USER_IS_VERIFIED = "user_is_verified"

    const val RETWEETER_NAME = "retweeter_name"
    const val RETWEETER_SCREEN_NAME = "retweeter_screen_name"
    const val RETWEETER_PROFILE_IMAGE_URL = "retweeter_profile_image_url"
    const val RETWEETER_DESCRIPTION = "retweeter_description"
    const val RETWEETER_BACKGROUND_IMAGE_URL = "retweeter_background_image_url"
    const val RETWEETER_IS_VERIFIED = "retweeter_is_verified"

    const val DISPLAY_TEXT_START = "display_text_start"
    const val DISPLAY_TEXT_END = "display_text_end"

    const val DISPLAY_ENTITIES = "display_entities"
    const val MEDIA_ENTITIES = "media_entities"

    /**
     * RETWEET_* columns stay NULL for plain tweets, and QUOTED_TWEET_ID defaults to -1 because
     * populateValues writes it only when a quoted status exists.
     */
    override fun onCreate(): String =
            """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $COLUMN_ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $USER_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $SOURCE TEXT NOT NULL,

            $DISPLAY_TEXT_START INTEGER NOT NULL,
            $DISPLAY_TEXT_END INTEGER NOT NULL,

            $QUOTED_TWEET_ID INTEGER DEFAULT -1,

            $IS_RETWEET INTEGER DEFAULT 0,
            $RETWEET_USER_ID INTEGER,
            $RETWEET_TIME INTEGER,
            $RETWEET_ORIGINAL_ID INTEGER,

            $IS_FAVORITED_BY_ME INTEGER DEFAULT 0,
            $IS_RETWEETED_BY_ME INTEGER DEFAULT 0,

            $IN_REPLY_TO_STATUS_ID INTEGER,
            $IN_REPLY_TO_USER_ID INTEGER,
            $IN_REPLY_TO_USER_SCREEN_NAME TEXT,

            $DISPLAY_ENTITIES TEXT,
            $MEDIA_ENTITIES TEXT,

            PRIMARY KEY($ID, $ACCOUNT_ID, $COLUMN_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?,
                           oldVersion: Int,
                           newVersion: Int) {

    }

    /**
     * Builds the author from the USER_* columns, a retweeter only when IS_RETWEET is set, and a
     * quoted tweet only when the quoted id is positive, then assembles the outer Tweet. All of
     * these are read from the same cursor row.
     */
    override fun map(cursor: Cursor): Tweet {
        val userId = cursor.getLong(USER_ID)
        val userName = cursor.getString(USER_NAME)
        val userScreenName = cursor.getString(USER_SCREEN_NAME)
        val userImage = cursor.getString(USER_PROFILE_IMAGE_URL)
        val userDescription = cursor.getStringOrNull(USER_DESCRIPTION)
        val userBackground = cursor.getStringOrNull(USER_BACKGROUND_IMAGE_URL)
        val userVerified = cursor.getBoolean(USER_IS_VERIFIED)

        val user = User(id = userId,
                name = userName,
                screenName = userScreenName,
                profileImageUrl = userImage,
                description = userDescription,
                backgroundImage = userBackground,
                isVerified = userVerified)

        // The retweet flag decides whether the RETWEET_* and RETWEETER_* columns are read at all;
        // for a plain tweet retweeter, retweetTime and originalId stay null.
        val isRetweet = cursor.getBoolean(IS_RETWEET)
        var retweeter: User? = null

        if (isRetweet) {
            val retweetUserId = cursor.getLong(RETWEET_USER_ID)
            val retweetUserName = cursor.getString(RETWEETER_NAME)
            val retweetUserScreenName = cursor.getString(RETWEETER_SCREEN_NAME)
            val retweetUserImage = cursor.getString(RETWEETER_PROFILE_IMAGE_URL)
            val retweetUserDescription = cursor.getStringOrNull(RETWEETER_DESCRIPTION)
            val retweetUserBackground = cursor.getStringOrNull(RETWEETER_BACKGROUND_IMAGE_URL)
            val retweetUserVerified = cursor.getBoolean(RETWEETER_IS_VERIFIED)

            retweeter = User(id = retweetUserId,
                    name = retweetUserName,
                    screenName = retweetUserScreenName,
                    profileImageUrl = retweetUserImage,
                    description = retweetUserDescription,
                    backgroundImage = retweetUserBackground,
                    isVerified = retweetUserVerified)
        }

        var quotedTweet: Tweet? = null
        // A null id, or the -1 default left by a row written without a quoted status, fails the
        // positive check: quoteTweet stays null while quotedTweetId still carries -1 into the
        // model. An id such as 42 triggers reading the quoted_* columns.
        val quotedTweetId = cursor.getLongOrNull(QUOTED_TWEET_ID)

        if (quotedTweetId != null && quotedTweetId > 0) {
            val quotedUserId = cursor.getLong("quoted_user_id")
            val quotedUserName = cursor.getString("quoted_user_name")
            val quotedUserScreenName = cursor.getString("quoted_user_screen_name")
            val quotedUserImage = cursor.getString("quoted_user_profile_image_url")
            val quotedUserDesc = cursor.getStringOrNull("quoted_user_description")
            val quotedUserBackground = cursor.getStringOrNull("quoted_user_background_image_url")
            val quotedUserVerified = cursor.getBoolean("quoted_user_is_verified")

            val quotedUser = User(id = quotedUserId,
                    name = quotedUserName,
                    screenName = quotedUserScreenName,
                    profileImageUrl = quotedUserImage,
                    description = quotedUserDesc,
                    backgroundImage = quotedUserBackground,
                    isVerified = quotedUserVerified)

            // The quoted tweet borrows the outer row's ACCOUNT_ID; only the fields listed here
            // come from the quoted_* columns.
            quotedTweet = Tweet(id = quotedTweetId,
                    accountId = cursor.getLong(ACCOUNT_ID),
                    user = quotedUser,
                    text = cursor.getString("quoted_text"),
                    time = cursor.getDate("quoted_time"),
                    source = cursor.getString("quoted_source"),
                    inReplyToStatusId = cursor.getLong("quoted_in_reply_to_status_id"),
                    displayTextStart = cursor.getInt("quoted_display_text_start"),
                    displayTextEnd = cursor.getInt("quoted_display_text_end"),
                    displayEntities = cursor.getStringOrNull("quoted_display_entities").readDisplayEntities(),
                    mediaEntities = cursor.getStringOrNull("quoted_media_entities").readMediaEntities())
        }

        // ID is the stored status id, which for a retweet is the wrapper's id; the retweeted
        // tweet's id is exposed separately as originalId.
        return Tweet(id = cursor.getLong(ID),
                accountId = cursor.getLong(ACCOUNT_ID),
                user = user,
                text = cursor.getString(TEXT),
                time = cursor.getDate(TIME),
                source = cursor.getString(SOURCE),
                isFavoritedByMe = cursor.getBoolean(IS_FAVORITED_BY_ME),
                isRetweetedByMe = cursor.getBoolean(IS_RETWEETED_BY_ME),
                inReplyToStatusId = cursor.getLong(IN_REPLY_TO_STATUS_ID),
                inReplyToUserId = cursor.getLong(IN_REPLY_TO_USER_ID),
                inReplyToScreenName = cursor.getStringOrNull(IN_REPLY_TO_USER_SCREEN_NAME),
                isRetweet = isRetweet,
                retweeter = retweeter,
                retweetTime = if (isRetweet) cursor.getDate(RETWEET_TIME) else null,
                originalId = if (isRetweet) cursor.getLong(RETWEET_ORIGINAL_ID) else null,
                displayTextStart = cursor.getInt(DISPLAY_TEXT_START),
                displayTextEnd = cursor.getInt(DISPLAY_TEXT_END),
                quotedTweetId = quotedTweetId,
                quoteTweet = quotedTweet,
                displayEntities = cursor.getStringOrNull(DISPLAY_ENTITIES).readDisplayEntities(),
                mediaEntities = cursor.getStringOrNull(MEDIA_ENTITIES).readMediaEntities()
                )
    }

    /**
     * Builds the row for one Status in one account and column. For a retweet, the wrapper's user
     * id and creation time go into RETWEET_USER_ID and RETWEET_TIME and the content columns come
     * from retweetedStatus, so USER_ID and TEXT describe the original author and text. Example:
     * retweet 500 of tweet 400 stores ID 500, RETWEET_ORIGINAL_ID 400 and the text of 400.
     */
    fun values(status: Status,
               accountId: Long,
               columnId: Long): ContentValues =
            ContentValues().apply {
                put(COLUMN_ID, columnId)
                put(ID, status.id)
                put(ACCOUNT_ID, accountId)

                if (status.isRetweet) {
                    put(IS_RETWEET, true)
                    put(RETWEET_USER_ID, status.user.id)
                    put(RETWEET_TIME, status.createdAt.time)
                    put(RETWEET_ORIGINAL_ID, status.retweetedStatus.id)

                    // Populating from the wrapper instead would record the retweeter as the
                    // author.
                    populateValues(status.retweetedStatus, this)
                } else {
                    put(IS_RETWEET, false)

                    populateValues(status, this)
                }
            }

    /**
     * Writes the content columns shared by plain tweets and retweets into the given ContentValues
     * in place; the caller has already set the key and retweet columns.
     */
    private fun populateValues(status: Status, values: ContentValues) {
        with(values) {
            put(USER_ID, status.user.id)
            put(TEXT, status.text)
            put(TIME, status.createdAt.time)
            put(SOURCE, status.source)

            put(DISPLAY_TEXT_START, status.displayTextRangeStart)
            put(DISPLAY_TEXT_END, status.displayTextRangeEnd)

            put(IS_FAVORITED_BY_ME, status.isFavorited)
            put(IS_RETWEETED_BY_ME, status.isRetweetedByMe)

            put(IN_REPLY_TO_STATUS_ID, status.inReplyToStatusId)
            put(IN_REPLY_TO_USER_ID, status.inReplyToUserId)
            put(IN_REPLY_TO_USER_SCREEN_NAME, status.inReplyToScreenName)
            // Without a quoted status the column is omitted, so an insert falls back to the -1
            // default, which map reads as no quote.
            if (status.quotedStatus != null) {
                put(QUOTED_TWEET_ID, status.quotedStatus.id)
            }

            // Entities are serialized to text here and parsed back in map by readDisplayEntities
            // and readMediaEntities, which accept a nullable string.
            put(DISPLAY_ENTITIES, status.extractDisplayEntities().writeDisplayEntities())
            put(MEDIA_ENTITIES, status.extractMediaEntities().writeMediaEntities())
        }
    }

    /**
     * Tweet rows are written only from a Status through the three-argument values; this override
     * throws UnsupportedOperationException on every call.
     */
    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }

}
