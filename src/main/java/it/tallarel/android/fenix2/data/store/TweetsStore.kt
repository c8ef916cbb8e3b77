/*
 * Stores Twitter statuses per column and account in SQLite through a BriteDatabase, and reads them
 * back as Tweet models. Writes insert into tweets and quoted_tweet inside transactions with
 * replace-on-conflict, then refresh the column widgets. Reads run joined queries that attach the
 * author, the retweeter, and the quoted tweet with its author to each row. Tweet ids order
 * everything: queries sort by id descending, and unread, last-read and trim logic compare ids
 * numerically. The reactive read re-emits whenever the tweets or users tables are changed through
 * the same BriteDatabase.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.appwidget.updateColumnWidgets
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.db.table.TweetTable
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import rx.Observable
import twitter4j.Status

/**
 * The context is used only to refresh the column widgets after some writes.
 */
class TweetsStore(db: BriteDatabase, private val context: Context): BaseStore(db) {

    companion object {
        /**
         * The inner join on users drops any tweet whose author row is missing, while the left
         * joins keep tweets that have no retweeter or quote. A quoted row attaches only when its
         * quoted id, parent id and column all match the outer tweet. Quoted users are aliased with
         * a quoted_ prefix so they don't clash with the author's columns.
         */
        const val SELECT_FOR_COLUMN = """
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

            FROM tweets t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id
            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id AND q.parent_id = t.id AND q.quoted_column_id = t.column_id
            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.column_id = ?
            AND t.account_id = ?
            ORDER BY t.id DESC
        """

        /**
         * MIN or MAX over no rows still returns one row holding NULL. So moveToFirst succeeds even
         * on an empty column, and the NULL is read as no id.
         */
        const val SELECT_OLDEST_ID = """
            SELECT MIN(id)
            FROM tweets
            WHERE column_id = ?
            AND account_id = ?
        """

        /**
         * On an empty column this yields the same single NULL row as SELECT_OLDEST_ID.
         */
        const val SELECT_NEWEST_ID = """
            SELECT MAX(id)
            FROM tweets
            WHERE column_id = ?
            AND account_id = ?
        """

        /**
         * Counts only tweets strictly newer than the last-read id. For example, with ids 5, 7 and
         * 9 and a last-read id of 7, the result is 1.
         */
        const val SELECT_UNREAD_COUNT = """
            SELECT COUNT(id)
            FROM tweets
            WHERE column_id = ?
            AND account_id = ?
            AND id > ?
        """

        /**
         * Uses the same joins as SELECT_FOR_COLUMN, but keeps only ids above the bound and returns
         * at most the ten newest of them.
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

            FROM tweets t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id
            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id AND q.parent_id = t.id AND q.quoted_column_id = t.column_id
            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.column_id = ?
            AND t.account_id = ?
            AND t.id > ?
            ORDER BY t.id DESC
            LIMIT 10
        """

        /**
         * Yields one stored id that is not below the given id, or no row when every stored id is
         * smaller.
         */
        const val ADJUST_LAST_READ = """
         SELECT id
         FROM tweets
         WHERE column_id = ? AND account_id = ? AND id >= ?
         LIMIT 1
        """

        /**
         * Keeps the newest trimCount tweets of the column and deletes the older ones. With ids 1
         * to 10 and a count of 3, the subquery keeps 10, 9 and 8, so its MIN is 8 and ids 1 to 7
         * are deleted. On an empty column, or with a count of 0, MIN is NULL, so "id < NULL"
         * matches nothing and nothing is deleted.
         */
        const val TRIM_COLUMN = """
            DELETE FROM tweets
            WHERE account_id = ? AND column_id = ? AND id <
            (
                SELECT MIN(id) FROM (
                    SELECT id FROM tweets
                    WHERE account_id = ? AND column_id = ?
                    ORDER BY id DESC LIMIT ?
                )
            )
        """

        /**
         * Finds parent tweets through quoted_tweet.parent_id, so it must run while the quoted rows
         * still exist.
         */
        const val DELETE_PARENT_OF_QUOTED = """
            DELETE FROM tweets WHERE account_id = ? AND id IN
                (SELECT parent_id FROM quoted_tweet q WHERE q.quoted_account_id = ? AND q.quoted_user_id = ?)
        """

        /**
         * Matches the tweet id in every column of the given type, with no account filter.
         */
        const val DELETE_UNLIKED_TWEET = """
            DELETE FROM tweets
            WHERE column_id IN (SELECT id FROM columns WHERE type = ?) AND id = ?;
        """
    }

    /**
     * Emits a new list each time the tweets or users table is triggered. Changes to quoted_tweet
     * alone don't re-run the query.
     */
    @CheckResult
    operator fun get(column: Column): Observable<List<Tweet>> =
            db.createQuery(
                    listOf("tweets", "users"),
                    SELECT_FOR_COLUMN, column.id.toString(), column.accountId.toString())
                    .mapToList { TweetTable.map(it) }

    /**
     * Runs a one-shot synchronous read of the same query, with no subscription.
     */
    fun getImmediate(column: Column): List<Tweet> {
        val cursor = db.query(SELECT_FOR_COLUMN, column.id.toString(), column.accountId.toString())

        val values = mutableListOf<Tweet>()
        while (cursor.moveToNext()) {
            values.add(TweetTable.map(cursor))
        }

        cursor.close()
        return values
    }

    //add tweets to the store
    fun add(columnId: Long, accountId: Long, statuses: List<Status>) {
        // All inserts share one transaction. A row that conflicts with an existing one replaces
        // it, so re-adding a status overwrites the earlier copy. markSuccessful must come before
        // the block closes, or the inserts are rolled back.
        db.newTransaction().use {
            statuses.forEach {
                val values = TweetTable.values(it, accountId, columnId)
                db.insert("tweets", values, CONFLICT_REPLACE)

                persistQuotedStatus(it, accountId, columnId)
            }

            it.markSuccessful()
            // Skips the widget refresh when nothing was added.
            if (statuses.isNotEmpty()) {
                updateColumnWidgets(context)
            }
        }
    }

    /**
     * Works like the list version, but always refreshes the widgets.
     */
    fun add(columnId: Long, accountId: Long, status: Status) {
        db.newTransaction().use {
            val values = TweetTable.values(status, accountId, columnId)
            db.insert("tweets", values, CONFLICT_REPLACE)

            persistQuotedStatus(status, accountId, columnId)
            it.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * For a retweet, the quote comes from the retweeted status. It is still keyed to the outer
     * status id as parent, which is what the joins match on t.id.
     */
    private fun persistQuotedStatus(status: Status, accountId: Long, columnId: Long) {
        //persist the quoted status if exists
        val quotedStatus = if (status.isRetweet) {
            status.retweetedStatus.quotedStatus
        } else {
            status.quotedStatus
        }

        if (quotedStatus != null) {
            val quotedValues = QuotedTweetTable.values(quotedStatus, status.id, accountId, columnId)

            db.insert("quoted_tweet", quotedValues, CONFLICT_REPLACE)
        }
    }

    /**
     * Returns null when the column holds no tweets.
     */
    fun getNewestTweetId(column: Column): Long? {
        val cursor = db.query(SELECT_NEWEST_ID, column.id.toString(), column.accountId.toString())
        val id = if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        cursor.close()
        return id
    }

    fun getOldestTweetId(column: Column) = getOldestTweetId(column.id, column.accountId)
    private fun getOldestTweetId(columnId: Long, accountId: Long): Long? {
        val cursor = db.query(SELECT_OLDEST_ID, columnId.toString(), accountId.toString())
        val id = if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        cursor.close()
        return id
    }

    /**
     * A null or non-positive last-read id gives 0 without querying. A missing row also falls back
     * to 0.
     */
    fun getUnreadCount(columnId: Long, accountId: Long, lastReadId: Long?): Int {
        val unreadCount: Int?
        if (lastReadId != null && lastReadId > 0) {
            val cursor = db.query(SELECT_UNREAD_COUNT, columnId.toString(), accountId.toString(), lastReadId.toString())
            unreadCount = if (cursor.moveToFirst()) cursor.getInt(0) else null
            cursor.close()
        } else {
            unreadCount = 0
        }
        return unreadCount ?: 0
    }

    /**
     * The default bound of -1 admits every positive id, so the result is the ten newest tweets.
     */
    fun getRecentTweets(column: Column, limitTweetId: Long = -1): List<Tweet> {
        val cursor = db.query(SELECT_MOST_RECENT_TWEETS, column.id.toString(),
                column.accountId.toString(), limitTweetId.toString())

        val values = mutableListOf<Tweet>()
        while (cursor.moveToNext()) {
            values.add(TweetTable.map(cursor))
        }

        cursor.close()
        return values
    }

    /**
     * With no current last-read id, the oldest stored id is used. Otherwise a stored id at or
     * above the current one is returned. For stored ids 5, 7 and 9 with a current id of 10, the
     * result is null.
     */
    fun adjustLastRead(columnId: Long, accountId: Long, currentLastReadId: Long?): Long? {
        if (currentLastReadId == null) {
            return getOldestTweetId(columnId, accountId)
        }

        val cursor = db.query(ADJUST_LAST_READ, columnId.toString(), accountId.toString(), currentLastReadId.toString())
        val id = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return id
    }

    /**
     * Updates every column's copy of the tweet for this account, because the filter has no column
     * condition.
     */
    fun toggleRetweeted(tweetId: Long, accountId: Long, isRetweetedByMe: Boolean) {
        val values = ContentValues()
        values.put("is_retweeted_by_me", isRetweetedByMe)
        val where = "account_id = ? AND id = ?"
        db.update("tweets", values, where, accountId.toString(), tweetId.toString())
    }

    /**
     * Updates every column's copy of the tweet for this account, the same way as toggleRetweeted.
     */
    fun toggleLiked(tweetId: Long, accountId: Long, isFavoritedByMe: Boolean) {
        val values = ContentValues()
        values.put("is_liked", isFavoritedByMe)
        val where = "account_id = ? AND id = ?"
        db.update("tweets", values, where, accountId.toString(), tweetId.toString())
    }

    /**
     * Both deletes commit or roll back together. The widgets are not refreshed here.
     */
    fun removeAccountTweets(accountId: Long) {
        db.newTransaction().use {
            db.delete("tweets", "account_id = ?", accountId.toString())
            db.delete("quoted_tweet", "quoted_account_id = ?", accountId.toString())

            it.markSuccessful()
        }
    }

    /**
     * Deletes the tweet in every account and column. It also deletes the quoted rows that point at
     * it as the quoted tweet.
     */
    fun deleteTweet(tweetId: Long) {
        db.newTransaction().use {
            db.delete("tweets", "id = ?", tweetId.toString())
            db.delete("quoted_tweet", "quoted_id = ?", tweetId.toString())

            it.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * Deletes tweets by column only, outside a transaction, and leaves the quoted_tweet rows in
     * place.
     */
    fun clearColumn(column: Column) {
        db.delete("tweets", "column_id = ?", column.id.toString())
    }

    /**
     * The order matters: the parent deletion reads quoted_tweet, so the quoted rows are removed
     * last. executeAndTrigger notifies watchers of tweets, which raw SQL alone would not do.
     */
    fun deleteUserTweets(accountId: Long, userId: Long) {
        db.newTransaction().use {
            //delete from tweets related to this user
            db.delete("tweets", "user_id = ? AND account_id = ?", userId.toString(), accountId.toString())

            //delete parent status of quoted tweets
            db.executeAndTrigger("tweets", DELETE_PARENT_OF_QUOTED, accountId.toString(), accountId.toString(), userId.toString())

            //delete all quoted tweets from this user
            db.delete("quoted_tweet", "quoted_user_id = ? AND quoted_account_id = ?", userId.toString(), accountId.toString())

            it.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * Reads straight from readableDatabase, so the count neither notifies nor re-emits to any
     * query observers.
     */
    fun totalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM tweets", null)
        val totalCount = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return totalCount ?: 0
    }

    /**
     * Counts quoted_tweet rows the same way as totalCount, returning 0 if no row comes back.
     */
    fun quotedTotalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM quoted_tweet", null)
        val totalCount = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return totalCount ?: 0
    }

    /**
     * The argument order follows TRIM_COLUMN's placeholders: account and column for the outer
     * filter, then account, column and the count for the subquery.
     */
    fun trim(columnId: Long, accountId: Long, trimCount: Int) {
        db.execute(TRIM_COLUMN, accountId.toString(), columnId.toString(), accountId.toString(), columnId.toString(), trimCount.toString())
    }

    /**
     * Returns true if any tweet in the column retweets the given original, whatever its account.
     */
    fun columnHasRetweet(column: Column, retweetedStatusId: Long): Boolean {
        val cursor = db.query("SELECT id FROM tweets WHERE column_id = ? AND retweet_original_id = ?", column.id.toString(), retweetedStatusId.toString())
        val found = cursor.moveToFirst()
        cursor.close()
        return found
    }

    /**
     * Matches columns whose type value equals the LIKES ordinal, passed as an Int rather than a
     * string.
     */
    fun removeUnlikedTweet(unlikedTweet: Tweet) {
        db.executeAndTrigger("tweets", DELETE_UNLIKED_TWEET, Column.Type.LIKES.ordinal, unlikedTweet.id.toString())
    }
}
