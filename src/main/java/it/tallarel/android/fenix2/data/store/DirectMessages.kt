package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.DirectMessageTable
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.util.getInt
import rx.Observable
import twitter4j.DirectMessageEvent

/**
 * Store for direct messages in the dms table, scoped by account id; users rows supply the sender's
 * name, screen name and images.
 */
class DirectMessages(db: BriteDatabase): BaseStore(db) {

    companion object {
        /**
         * Newest message of the account by time; getMostRecent reads it and gets null when the
         * account has none.
         */
        const val SELECT_MOST_RECENT = """
            SELECT
                dm.*,
                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url
            FROM dms AS dm
            JOIN users AS u ON u.id = dm.user_id
            WHERE dm.account_id = ?
            ORDER BY dm.time DESC
            LIMIT 1
        """

        // Latest message of each user's conversation, with that conversation's unread total
        const val SELECT_CONVERSATIONS = """
            SELECT dm.*,
                unread.unread_count as unread_count,
                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url
            FROM (
                SELECT dm1.*
                FROM  dms AS dm1
                WHERE dm1.id >= (
                    SELECT MAX(id) FROM dms AS dm2
                    WHERE dm2.user_id = dm1.user_id
                    AND dm2.account_id = ?
                ) AND dm1.account_id = ?
            ) AS dm
            JOIN users AS u ON u.id = dm.user_id


            JOIN (
                SELECT user_id, sum(unread) as unread_count
                from dms
                where account_id = ?
                group by user_id
            ) AS unread WHERE dm.user_id = unread.user_id

            ORDER BY dm.time DESC

        """

        /**
         * At most 10 messages with an id above fromMessageId, newest first by time.
         */
        const val SELECT_RECENT = """
            SELECT
                dm.*,
                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url
            FROM dms AS dm
            JOIN users AS u ON u.id = dm.user_id
            WHERE dm.account_id = ? AND dm.id > ?
            ORDER BY dm.time DESC
            LIMIT 10
        """

        const val SELECT_USER_CONVERSATION = """
            SELECT
                dm.*,
                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url
            FROM dms AS dm
            JOIN users AS u ON u.id = dm.user_id
            WHERE dm.account_id = ? AND dm.user_id  = ?
            ORDER BY dm.time DESC
        """

        /**
         * Counts rows whose unread flag is exactly 1, account-wide.
         */
        const val UNREAD_COUNT = """SELECT COUNT(id) FROM dms WHERE unread = 1 AND account_id = ?"""
    }


    @CheckResult
    fun get(accountId: Long, userId: Long): Observable<List<DirectMessage>> {
        // The query re-runs and emits again whenever dms is written through this BriteDatabase.
        return db.createQuery("dms", SELECT_USER_CONVERSATION,
                accountId.toString(), userId.toString()).mapToList { DirectMessageTable.map(it) }
    }

    @CheckResult
    fun getImmediate(accountId: Long, userId: Long): List<DirectMessage> {
        // One-off read of the same conversation query.
        val cursor = db.query(SELECT_USER_CONVERSATION,  accountId.toString(), userId.toString())
        val values = mutableListOf<DirectMessage>()
        while (cursor.moveToNext()) {
           values.add(DirectMessageTable.map(cursor))
        }
        cursor.close()
        return values
    }

    @CheckResult
    fun getConversations(accountId: Long): Observable<List<Conversation>> {
        // The account id is bound three times to match the three placeholders in
        // SELECT_CONVERSATIONS.
        return db.createQuery("dms", SELECT_CONVERSATIONS,
                accountId.toString(), accountId.toString(), accountId.toString())
                .mapToList { Conversation(DirectMessageTable.map(it), it.getInt("unread_count")) }
    }

    fun getRecent(accountId: Long, fromMessageId: Long): List<DirectMessage> {
        val cursor = db.query(SELECT_RECENT,  accountId.toString(), fromMessageId.toString())
        val values = mutableListOf<DirectMessage>()
        while (cursor.moveToNext()) {
            values.add(DirectMessageTable.map(cursor))
        }
        cursor.close()
        return values
    }

    fun getMostRecent(accountId: Long): DirectMessage? {
        val cursor = db.query(SELECT_MOST_RECENT,  accountId.toString())
        var message: DirectMessage? = null
        if (cursor.moveToFirst()) {
            message = DirectMessageTable.map(cursor)
        }
        cursor.close()
        return message
    }

    fun getUnreadCount(accountId: Long): Observable<Int> {
        return db.createQuery("dms", UNREAD_COUNT, accountId.toString())
                .mapToOne { it.getInt(0) }
    }

    fun add(accountId: Long, messages: List<twitter4j.DirectMessage>) {
        // One transaction makes the batch all-or-nothing, and observers get a single notification
        // when it closes instead of one per row.
        val tx = db.newTransaction()
        try {
            for (message in messages) {
                val values = DirectMessageTable.values(accountId, message)
                // A message already stored under the same key is replaced, not rejected, so
                // fetching the same messages again does not fail.
                db.insert("dms", values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            tx.markSuccessful()
        } finally {
            // Closing without markSuccessful rolls back every insert in the batch.
            tx.close()
        }
    }

    fun add(accountId: Long, message: twitter4j.DirectMessage) {
        val tx = db.newTransaction()
        try {
            val values = DirectMessageTable.values(accountId, message)
            db.insert("dms", values, SQLiteDatabase.CONFLICT_REPLACE)
            tx.markSuccessful()
        } finally {
            tx.close()
        }
    }

    fun add(accountId: Long, message: DirectMessageEvent) {
        val values = DirectMessageTable.values(accountId, message)
        db.insert("dms", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteAll(accountId: Long) {
        db.delete("dms", "account_id = ?", accountId.toString())
    }

    fun delete(messageId: Long) {
        db.delete("dms", "id = ?", messageId.toString())
    }

    fun markAllRead(accountId: Long, userId: Long) {
        val values = ContentValues()
        values.put("unread", 0)
        // Clears unread for one conversation only; getUnreadCount and getConversations re-emit.
        db.update("dms", values,
                "account_id = ? AND user_id = ?",
                accountId.toString(),
                userId.toString())
    }

    fun markAllRead(accountId: Long) {
        val values = ContentValues()
        values.put("unread", 0)
        db.update("dms", values,
                "account_id = ?",
                accountId.toString())
    }

}
