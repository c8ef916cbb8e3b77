/*
 * Stores the per-account activity feed: likes, retweets and new followers are inserted as rows of
 * the activity table, and reads join each row to the users table to attach the source user's name,
 * screen name, images, description and verified flag. Reads come as a live Observable or as
 * blocking lists capped by id or count, all ordered newest time first. Inserts use
 * CONFLICT_IGNORE, so a row clashing with a table constraint is dropped instead of raising an
 * error.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.support.annotation.CheckResult

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.ActivityTable
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Activity

import java.util.Date

import rx.Observable

import twitter4j.Status

class Activities(db: BriteDatabase) : BaseStore(db) {

    /**
     * Listens on both activity and users, so a change to either table re-runs the query; the inner
     * join drops activities whose source user has no users row.
     */
    @CheckResult
    operator fun get(accountId: Long): Observable<List<Activity>> {
        return db.createQuery(arrayOf("activity", "users").toList(),
                              SELECT_FOR_ACCOUNT, accountId.toString()).mapToList { ActivityTable.map(it) }
    }

    /**
     * Returns at most 10 rows with id above fromInteractionId, picked by time descending rather
     * than by id; for example, fromInteractionId 0 yields the ten newest activities of the
     * account.
     */
    fun getRecent(accountId: Long, fromInteractionId: Long): List<Activity> {
        val cursor = db.query(SELECT_RECENT, accountId.toString(), fromInteractionId.toString())
        val values = arrayListOf<Activity>()
        while (cursor.moveToNext()) {
            values.add(ActivityTable.map(cursor))
        }
        cursor.close()
        return values
    }

    /**
     * Null when the account has no activity joined to a known user.
     */
    fun getMostRecent(accountId: Long): Activity? {
        var activity: Activity? = null
        val cursor = db.query(SELECT_MOST_RECENT, accountId.toString())
        if (cursor.moveToFirst()) {
            activity = ActivityTable.map(cursor)
        }
        cursor.close()
        return activity
    }

    fun insertLike(account: Account, time: Date, sourceUserId: Long, targetStatus: Status) {
        insertActivity(Activity.Type.LIKE, account, time, sourceUserId, targetStatus)
    }

    fun insertRetweet(account: Account, time: Date, sourceUserId: Long, retweetedStatus: Status) {
        insertActivity(Activity.Type.RETWEET, account, time, sourceUserId, retweetedStatus)
    }

    /**
     * Follow rows carry no target_tweet_id or text, unlike likes and retweets.
     */
    fun insertFollower(account: Account, time: Date, followerId: Long) {
        val values = ContentValues().apply {
            put("type", Activity.Type.FOLLOW.name)
            put("time", time.time)
            put("account_id", account.id)
            put("source_id", followerId)
        }
        db.insert("activity", values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Shared by likes and retweets; time is stored as epoch milliseconds, and the tweet's id and
     * text are written into the row.
     */
    private fun insertActivity(type: Activity.Type, account: Account, time: Date, sourceUserId: Long, status: Status) {
        val values = ContentValues().apply {
            put("type", type.name)
            put("time", time.time)
            put("account_id", account.id)
            put("source_id", sourceUserId)
            put("target_tweet_id", status.id)
            put("text", status.text)
        }
        db.insert("activity", values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Deletes every activity of one account; users rows are left untouched.
     */
    fun remove(accountId: Long) {
        db.delete("activity", "account_id = ?", accountId.toString())
    }

    /**
     * Counts activity rows across all accounts, without the users join, and falls back to 0 if the
     * cursor has no row.
     */
    fun totalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM activity", null)
        var count: Int? = null
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count ?: 0
    }

    companion object {
        /**
         * Each query aliases user columns with a source_ prefix so they can sit beside t.* in one
         * row.
         */
        const val SELECT_FOR_ACCOUNT = """
            SELECT

                t.*,

                u.name AS source_name,
                u.screen_name AS source_screen_name,
                u.profile_image_url AS source_profile_image_url,
                u.description AS source_description,
                u.background_image_url AS source_background_image_url,
                u.is_verified AS source_is_verified

            FROM activity t
            JOIN users AS u ON u.id = t.source_id
            WHERE t.account_id = ?
            ORDER BY t.time DESC
        """
        const val SELECT_RECENT = """
            SELECT

                t.*,

                u.name AS source_name,
                u.screen_name AS source_screen_name,
                u.profile_image_url AS source_profile_image_url,
                u.description AS source_description,
                u.background_image_url AS source_background_image_url,
                u.is_verified AS source_is_verified

            FROM activity t
            JOIN users AS u ON u.id = t.source_id
            WHERE t.account_id = ?
            AND t.id > ?
            ORDER BY t.time DESC
            LIMIT 10
        """
        const val SELECT_MOST_RECENT = """
            
            SELECT

                t.*,

                u.name AS source_name,
                u.screen_name AS source_screen_name,
                u.profile_image_url AS source_profile_image_url,
                u.description AS source_description,
                u.background_image_url AS source_background_image_url,
                u.is_verified AS source_is_verified

            FROM activity t
            JOIN users AS u ON u.id = t.source_id
            WHERE t.account_id = ?
            ORDER BY t.time DESC
        
            LIMIT 1
        """
    }
}
