/*
 * Keeps each account's favorite users and the tweets collected from them in SQLite through a
 * BriteDatabase. Reads come in two forms: Observables from createQuery, which re-emit when the
 * named table is changed through this database, and one-shot cursor reads that return plain lists.
 * Every insert uses CONFLICT_REPLACE, so writing a row whose key already exists overwrites it
 * rather than failing. addStatuses writes each timeline tweet and any quoted tweet inside one
 * transaction. The two timeline queries then join those tables back with user rows.
 */
package it.tallarel.android.fenix2.data.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.appwidget.updateColumnWidgets
import it.tallarel.android.fenix2.data.db.table.FavoriteTimelineTable
import it.tallarel.android.fenix2.data.db.table.FavoriteUserTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import rx.Observable
import twitter4j.Status

class FavoriteUsers(db: BriteDatabase,
                    private val context: Context) : BaseStore(db) {

    /**
     * Emits the account's current favorite users, then a fresh list each time the favorite_users
     * table is changed through this database.
     */
    fun get(accountId: Long): Observable<List<User>> {
        return db.createQuery("favorite_users", SELECT_ALL, accountId.toString())
                .mapToList { FavoriteUserTable.map(it) }
    }

    /**
     * Synchronous version of get. It walks the cursor row by row and returns an empty list when
     * the account has none.
     */
    fun getImmediate(accountId: Long): List<User> {
        val cursor = db.query(SELECT_ALL, accountId.toString())
        val values = mutableListOf<User>()

        while (cursor.moveToNext()) {
            values += FavoriteUserTable.map(cursor)
        }

        cursor.close()

        return values
    }

    /**
     * With CONFLICT_REPLACE, adding a user who is already stored replaces the old row, so calling
     * this again refreshes the saved profile data.
     */
    fun add(accountId: Long, user: User) {
        val values = FavoriteUserTable.values(accountId, user)
        db.insert("favorite_users", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the row matching both ids is deleted, and an absent pair deletes nothing. The user's
     * tweets stay in favorites_timeline, but the timeline queries inner-join favorite_users, so
     * they stop appearing there.
     */
    fun remove(accountId: Long, userId: Long) {
        db.delete("favorite_users",
                "account_id = ? AND id = ?",
                accountId.toString(), userId.toString())
    }

    /**
     * markSuccessful must run before use closes the transaction, or the transaction is not
     * committed. Widgets are refreshed only when at least one status was given.
     */
    fun addStatuses(accountId: Long, statuses: List<Status>) {
        db.newTransaction().use { transaction ->

            for (it in statuses) {
                val values = FavoriteTimelineTable.values(it, accountId)
                db.insert("favorites_timeline", values, SQLiteDatabase.CONFLICT_REPLACE)

                // The quoted tweet is written in the same transaction, so a timeline row and its
                // quote are committed together.
                persistQuotedStatus(it, accountId)
            }

            transaction.markSuccessful()

            if (statuses.isNotEmpty()) {
                context.updateColumnWidgets()
            }
        }
    }

    fun getTimeline(accountId: Long): Observable<List<Tweet>> {
        return db.createQuery("favorites_timeline", SELECT_TIMELINE, accountId.toString())
                .mapToList { FavoriteTimelineTable.map(it) }
    }

    /**
     * True when at least one row matches the account and user pair.
     */
    fun isFavorited(accountId: Long, userId: Long): Boolean {
        val cursor = db.query("SELECT id FROM favorite_users" +
                " WHERE account_id = ? AND id = ?", accountId.toString(), userId.toString())

        val result = if (cursor.moveToFirst()) true else false

        cursor.close()
        return result
    }

    /**
     * Returns one (user_id, highest stored tweet id) pair per user for the account. For example,
     * stored tweets 5 and 9 from user 1 give (1, 9).
     */
    fun getSinceIds(accountId: Long): List<Pair<Long, Long>> {
        val sql = "SELECT user_id, MAX(id)" +
                " FROM favorites_timeline" +
                " WHERE account_id = ? GROUP BY user_id"

        val cursor = db.query(sql, accountId.toString())
        val values = mutableListOf<Pair<Long, Long>>()

        while (cursor.moveToNext()) {
            values += Pair<Long, Long>(cursor.getLong(0), cursor.getLong(1))
        }

        cursor.close()
        return values
    }

    /**
     * Returns at most 10 tweets with an id above limitTweetId, newest first. The default of -1
     * admits every id. With ids 101 to 130 stored and limitTweetId 100, the result is 130 down to
     * 121.
     */
    fun getRecentTweets(accountId: Long, limitTweetId: Long = -1): List<Tweet> {
        val cursor = db.query(SELECT_MOST_RECENT_TWEETS, accountId.toString(), limitTweetId.toString())
        val values = mutableListOf<Tweet>()

        while (cursor.moveToNext()) {
            values += FavoriteTimelineTable.map(cursor)
        }

        cursor.close()
        return values
    }

    /**
     * MAX without GROUP BY always returns one row, even when the account has no tweets, so
     * moveToFirst succeeds whenever the query runs; its NULL value gives null.
     */
    fun getNewestTweetId(accountId: Long): Long? {
        val sql = "SELECT MAX(id) FROM favorites_timeline " +
                "WHERE account_id = ?"
        val cursor = db.query(sql, accountId.toString())

        val result = if (cursor.moveToFirst() && !cursor.isNull(0)) {
            cursor.getLong(0)
        } else null

        cursor.close()
        return result
    }

    /**
     * For a retweet, the quote is taken from the retweeted status, not from the wrapper. The
     * timeline queries only find quoted rows whose parent_id equals the timeline tweet's id and
     * whose quoted_column_id is -1.
     */
    private fun persistQuotedStatus(status: Status, accountId: Long) {
        val quotedStatus: Status? = if (status.isRetweet) {
            status.retweetedStatus.quotedStatus
        } else {
            status.quotedStatus
        }

        if (quotedStatus != null) {
            val quotedValues = QuotedTweetTable.values(quotedStatus, status.id, accountId, -1)
            db.insert("quoted_tweet", quotedValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        /**
         * Selects all columns of the account's favorite users. Both get and getImmediate map the
         * rows with FavoriteUserTable.
         */
        private const val SELECT_ALL = "SELECT * FROM favorite_users WHERE account_id = ?"

        /**
         * The inner JOIN keeps only tweets whose user_id has a favorite_users row. The LEFT JOINs
         * keep a tweet even when it has no retweeter, no quote or no quoted user, leaving those
         * columns null. Rows are ordered by tweet id, newest first.
         */
        const val SELECT_TIMELINE = """
            SELECT

                t.*,

                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url,
                u.is_verified AS user_is_verified,

                retweeter.name AS retweeter_name,
                retweeter.screen_name AS retweeter_screen_name,
                retweeter.profile_image_url AS retweeter_profile_image_url,
                retweeter.description AS retweeter_description,
                retweeter.background_image_url AS retweeter_background_image_url,
                retweeter.is_verified AS retweeter_is_verified,

                q.*,
                qu.name AS quoted_user_name,
                qu.screen_name AS quoted_user_screen_name,
                qu.profile_image_url AS quoted_user_profile_image_url,
                qu.description AS quoted_user_description,
                qu.background_image_url AS quoted_user_background_image_url,
                qu.is_verified AS quoted_user_is_verified

            FROM favorites_timeline t
            JOIN favorite_users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id

            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_column_id = -1

            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ?
            ORDER BY t.id DESC
        """

        /**
         * Same joins and columns as SELECT_TIMELINE. Two additions make it a page query: the t.id
         * > ? bound and LIMIT 10.
         */
        const val SELECT_MOST_RECENT_TWEETS = """
            SELECT

                t.*,

                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url,
                u.is_verified AS user_is_verified,

                retweeter.name AS retweeter_name,
                retweeter.screen_name AS retweeter_screen_name,
                retweeter.profile_image_url AS retweeter_profile_image_url,
                retweeter.description AS retweeter_description,
                retweeter.background_image_url AS retweeter_background_image_url,
                retweeter.is_verified AS retweeter_is_verified,

                q.*,
                qu.name AS quoted_user_name,
                qu.screen_name AS quoted_user_screen_name,
                qu.profile_image_url AS quoted_user_profile_image_url,
                qu.description AS quoted_user_description,
                qu.background_image_url AS quoted_user_background_image_url,
                qu.is_verified AS quoted_user_is_verified

            FROM favorites_timeline t
            JOIN favorite_users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id

            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_column_id = -1

            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ?
            AND t.id > ?
            ORDER BY t.id DESC
            LIMIT 10
        """
    }
}
