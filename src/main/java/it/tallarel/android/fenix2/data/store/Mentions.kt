/*
 * Keeps each account's mention tweets in the "mentions" table, and their quoted tweets in
 * "quoted_tweet", on top of a BriteDatabase. Writes go through add, which stores each status and
 * its quoted status inside one transaction. Reads come either as an Observable that re-runs when
 * sqlbrite sees "mentions" or "users" change, or as one-shot cursor reads. Quoted rows are written
 * with column id -1, the value the read joins filter on, so the two must stay in step.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.MentionTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.model.Tweet
import rx.Observable
import twitter4j.Status

class Mentions(db: BriteDatabase) : BaseStore(db) {

    /**
     * The query is registered against both "mentions" and "users", so any write through this
     * BriteDatabase to either table makes the Observable emit a fresh list, newest id first.
     */
    @CheckResult
    fun get(accountId: Long): Observable<List<Tweet>> {
        return db.createQuery(listOf("mentions", "users"), SELECT_FOR_ACCOUNT, accountId.toString())
                .mapToList { MentionTable.map(it) }
    }

    /**
     * SELECT_RECENT sorts newest first before its LIMIT 10, so this returns up to ten of the
     * newest mentions above fromTweetId, not the ten right after it: with ids 1 to 30 and
     * fromTweetId 5 it yields 30 down to 21.
     */
    fun getRecent(accountId: Long, fromTweetId: Long): List<Tweet> {
        val cursor = db.query(SELECT_RECENT, accountId.toString(), fromTweetId.toString())
        val values = ArrayList<Tweet>()
        while (cursor.moveToNext()) {
            val tweet = MentionTable.map(cursor)
            values.add(tweet)
        }
        cursor.close()
        return values
    }

    /**
     * Reuses the full account query with LIMIT 1, so the single row is the highest id; returns
     * null when the account has no joined mentions.
     */
    fun getMostRecent(accountId: Long): Tweet? {
        var tweet: Tweet? = null
        val cursor = db.query(SELECT_MOST_RECENT, accountId.toString())
        if (cursor.moveToFirst()) {
            tweet = MentionTable.map(cursor)
        }
        cursor.close()
        return tweet
    }

    fun add(accountId: Long, status: Status) {
        add(accountId, listOf(status))
    }

    /**
     * All statuses share one transaction: if an insert throws, use closes the transaction before
     * markSuccessful and none of the rows is kept. CONFLICT_REPLACE overwrites a row stored under
     * the same key, so adding the same page again replaces rows instead of failing.
     */
    fun add(accountId: Long, statuses: List<Status>) {
        db.newTransaction().use { tx ->
            statuses.forEach {
                val values = MentionTable.values(it, accountId)
                db.insert("mentions", values, CONFLICT_REPLACE)
                persistQuotedStatus(it, accountId)
            }
            tx.markSuccessful()
        }
    }

    /**
     * For a retweet the quote sits on the retweeted status, so that one is read, but the row is
     * keyed to the outer status id as parent, which the joins match through q.parent_id = t.id.
     */
    private fun persistQuotedStatus(status: Status, accountId: Long) {
        val quotedStatus =
                if (status.isRetweet)
                    status.retweetedStatus.quotedStatus else
                    status.quotedStatus
        if (quotedStatus != null) {
            val quotedValues =
                    QuotedTweetTable.values(quotedStatus, status.id, accountId, -1)
            db.insert("quoted_tweet", quotedValues, CONFLICT_REPLACE)
        }
    }

    /**
     * MAX returns one row even when no mentions match, so moveToFirst succeeding does not mean a
     * mention exists; its NULL value gives null.
     */
    fun getNewestTweetId(accountId: Long): Long? {
        val cursor = db.query(SELECT_NEWEST_ID, accountId.toString())
        val id = if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        cursor.close()
        return id
    }

    /**
     * Clears the account's mentions and the quoted rows stored under it in one transaction, so
     * neither table keeps rows the other has lost.
     */
    fun remove(accountId: Long) {
        db.newTransaction().use { tx ->
            db.delete("mentions", "account_id = ?", accountId.toString())
            db.delete("quoted_tweet", "quoted_account_id = ?", accountId.toString())
            tx.markSuccessful()
        }
    }

    /**
     * Removes the mention with this id under every account, plus any quoted row whose quoted id is
     * this tweet.
     */
    fun deleteTweet(tweetId: Long) {
        db.newTransaction().use { tx ->
            db.delete("mentions", "id = ?", tweetId.toString())
            db.delete("quoted_tweet", "quoted_id = ?", tweetId.toString())
            tx.markSuccessful()
        }
    }

    /**
     * Only the row for this account and tweet changes; when none matches, nothing happens. As an
     * update on "mentions" through BriteDatabase, it makes open get queries emit again.
     */
    fun toggleRetweeted(tweetId: Long, accountId: Long, isRetweetedByMe: Boolean) {
        val values = ContentValues().apply {
            put("is_retweeted_by_me", isRetweetedByMe)
        }
        val where = "account_id = ? AND id = ?"
        db.update("mentions", values, where, accountId.toString(), tweetId.toString())
    }

    fun toggleLiked(tweetId: Long, accountId: Long, isFavoritedByMe: Boolean) {
        val values = ContentValues().apply {
            put("is_liked", isFavoritedByMe)
        }
        val where = "account_id = ? AND id = ?"
        db.update("mentions", values, where, accountId.toString(), tweetId.toString())
    }

    /**
     * Counts mentions across all accounts by reading readableDatabase directly; an empty table
     * gives 0.
     */
    fun totalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM mentions", null)
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return count ?: 0
    }

    companion object {
        /**
         * The inner JOIN on users drops any mention whose author has no users row, while the LEFT
         * JOINs keep mentions without a retweeter or quote and leave those columns NULL. Prefixes
         * such as user_ and retweeter_ keep the three users joins from clashing.
         */
        const val SELECT_FOR_ACCOUNT = """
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

            FROM mentions t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id

            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_column_id = -1

            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ?
            ORDER BY t.id DESC
        """

        const val SELECT_MOST_RECENT = """
            $SELECT_FOR_ACCOUNT
            LIMIT 1
        """

        /**
         * Same selection as SELECT_FOR_ACCOUNT, limited to ids above the second argument and
         * capped at ten rows.
         */
        const val SELECT_RECENT = """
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

            FROM mentions t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id

            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_column_id = -1

            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ? AND t.id > ?
            ORDER BY t.id DESC
            LIMIT 10
        """

        const val SELECT_NEWEST_ID = """
            SELECT MAX(id)
            FROM mentions
            WHERE account_id = ?
        """
    }
}
