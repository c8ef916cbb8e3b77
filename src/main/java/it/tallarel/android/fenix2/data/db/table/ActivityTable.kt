/*
 * Stores follow, like and retweet notifications per account in the activity table and converts
 * them to and from Activity objects. values writes only the source user's id. map, however, builds
 * a full User from source_* columns that this table does not define, so any cursor passed to map
 * must come from a query that supplies those columns alongside the activity ones.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.getBoolean
import it.tallarel.android.fenix2.util.getDate
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object ActivityTable : BaseTable<Activity>() {
    const val TABLE_NAME = "activity"
    const val ID = "id"
    const val TYPE = "type"
    const val ACCOUNT_ID = "account_id"
    const val TIME = "time"
    const val SOURCE_ID = "source_id"
    const val SOURCE_NAME = "source_name"
    const val SOURCE_SCREEN_NAME = "source_screen_name"
    const val SOURCE_PROFILE_IMAGE_URL = "source_profile_image_url"
    const val SOURCE_DESCRIPTION = "source_description"
    const val SOURCE_BACKGROUND_IMAGE_URL = "source_background_image_url"
    const val SOURCE_IS_VERIFIED = "source_is_verified"
    const val TARGET_TWEET_ID = "target_tweet_id"
    const val TEXT = "text"

    /**
     * id is AUTOINCREMENT and values never sets it; the UNIQUE constraint allows one row per
     * combination of type, account, source user and target tweet.
     */
    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $TYPE TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $SOURCE_ID INTEGER NOT NULL,
            $TARGET_TWEET_ID INTEGER DEFAULT NULL,
            $TEXT TEXT DEFAULT NULL,

            UNIQUE($TYPE, $ACCOUNT_ID, $SOURCE_ID, $TARGET_TWEET_ID)
        )
    """
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    override fun map(cursor: Cursor): Activity {
        val id = cursor.getLong(ID)
        // The type is stored by enum name, so renaming a constant makes older rows fail here with
        // IllegalArgumentException.
        val type = Activity.Type.valueOf(cursor.getString(TYPE))
        val time = cursor.getDate(TIME)
        val accountId = cursor.getLong(ACCOUNT_ID)
        val source = User(
            cursor.getLong(SOURCE_ID),
            cursor.getString(SOURCE_NAME),
            cursor.getString(SOURCE_SCREEN_NAME),
            cursor.getString(SOURCE_PROFILE_IMAGE_URL),
            cursor.getStringOrNull(SOURCE_DESCRIPTION),
            cursor.getStringOrNull(SOURCE_BACKGROUND_IMAGE_URL),
            cursor.getBoolean(SOURCE_IS_VERIFIED)
        )
        // This when is an expression that covers every Type constant; FOLLOW rows carry no target
        // tweet or text, and adding a new constant breaks compilation until it is handled here.
        return when (type) {
            Activity.Type.FOLLOW -> Activity(id, type, time, accountId, source)
            Activity.Type.LIKE, Activity.Type.RETWEET -> {
                val targetTweetId = cursor.getLong(TARGET_TWEET_ID)
                val text = cursor.getString(TEXT)
                Activity(id, type, time, accountId, source, targetTweetId, text)
            }
        }
    }

    override fun values(item: Activity): ContentValues {
        val cv = ContentValues()
        cv.put(TYPE, item.type.name)
        cv.put(TIME, item.time.time)
        cv.put(ACCOUNT_ID, item.accountId)
        // Only the source id is persisted; this method does not write the source's name, images or
        // other details.
        cv.put(SOURCE_ID, item.source.id)
        cv.put(TARGET_TWEET_ID, item.targetTweetId)
        cv.put(TEXT, item.text)

        return cv
    }

}
