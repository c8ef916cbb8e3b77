/*
 * Caches Twitter users for an account in SQLite through BriteDatabase. Profiles go in a shared
 * users table, follow relations in a per-account friends table, and blocked and no-retweets users
 * in per-account lists. Writes insert with replace-on-conflict, so re-adding a user overwrites the
 * old row. Bulk writes run in one transaction that rolls back unless markSuccessful is reached.
 * Follower, following and blocked lists are Observables from createQuery, which re-emit when their
 * table changes through BriteDatabase. Writes made directly on writableDatabase bypass those
 * notifications. Membership checks, counts and suggestions are one-shot cursor reads.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.BlockedUserTable
import it.tallarel.android.fenix2.data.db.table.FriendTable
import it.tallarel.android.fenix2.data.db.table.NoRetweetsUserTable
import it.tallarel.android.fenix2.data.db.table.UserTable
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import rx.Observable
import twitter4j.Status

class UsersStore(db: BriteDatabase) : BaseStore(db) {

    companion object {
        const val SELECT_FOLLOWERS = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_follower = 1
        """

        const val SELECT_FOLLOWERS_LIMITED = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_follower = 1
            LIMIT ?
        """

        const val SELECT_FOLLOWING = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_followed = 1
        """

        const val SELECT_FOLLOWING_LIMITED = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_followed = 1
            LIMIT ?
        """

        const val SELECT_BLOCKED_USERS = """
            SELECT * FROM blocked_users WHERE account_id = ?
        """

        const val CHECK_BLOCKED_USER = """
            SELECT id FROM blocked_users WHERE account_id = ? AND id = ?
        """

        const val CHECK_NO_RETWEETS_USER = """
            SELECT id FROM no_retweets_users WHERE account_id = ? AND id = ?
        """

        /**
         * UNION drops only rows identical in all seven columns, so a user in both friends and
         * users with differing data appears twice. ORDER BY and LIMIT apply to the merged result,
         * not to each half.
         */
        const val SUGGESTIONS = """
            select id ,name,screen_name,profile_image_url,description,background_image_url,is_verified
            from friends
            where screen_name like ?

            union

            select id ,name,screen_name,profile_image_url,description,background_image_url,is_verified
            from users
            where screen_name like ?

            order by screen_name
            limit ?
        """
    }

    /**
     * Every user gets a users row, but only those followed or following get a friends row for this
     * account. One transaction means observers are notified once, after commit.
     */
    fun add(accountId: Long, users: List<User>) {
        db.newTransaction().use { t ->
            users.forEach {
                db.insert("users", UserTable.values(it), SQLiteDatabase.CONFLICT_REPLACE)
                if (it.isFollowed || it.isFollower) {
                    db.insert("friends", FriendTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            t.markSuccessful()
        }
    }

    /**
     * Writes friends rows only, so users with no follow relation in either direction are skipped
     * entirely and users is untouched.
     */
    fun addFriends(accountId: Long, users: List<User>) {
        db.newTransaction().use { t ->
            users.filter { it.isFollowed || it.isFollower }
                 .forEach {
                     db.insert("friends", FriendTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
                 }
            t.markSuccessful()
        }
    }

    /**
     * triggeringQuery only decides whether the users insert notifies observers; it defaults to
     * false.
     */
    fun add(accountId: Long, user: User, triggeringQuery: Boolean = false) {
        val values = UserTable.values(user)
        if (triggeringQuery) {
            db.insert("users", values, SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            // Writing straight to the database skips notifying observing queries
            db.writableDatabase.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        if (user.isFollowed || user.isFollower) {
            val friendValues = FriendTable.values(accountId, user)
            // The friends row is always written directly, so observers of getFollowers and
            // getFollowing are never notified by this method.
            db.writableDatabase.insertWithOnConflict("friends", null, friendValues, SQLiteDatabase.CONFLICT_REPLACE)

        }
    }

    /**
     * Stores up to four authors: the status's, the retweeted status's, the quoted status's, and
     * the author of a quote inside a retweet. Each is written without notification because
     * triggeringQuery is left at its default.
     */
    fun add(accountId: Long, status: Status) {
        add(accountId, User.from(status.user))
        if (status.isRetweet) add(accountId, User.from(status.retweetedStatus.user))
        if (status.quotedStatus != null) add(accountId, User.from(status.quotedStatus.user))
        if (status.isRetweet && status.retweetedStatus.quotedStatus != null) {
            add(accountId, User.from(status.retweetedStatus.quotedStatus.user))
        }
    }

    fun addAll(accountId: Long, statuses: List<Status>) {
        // Gathers the same four kinds of author as the single-status add, across all statuses,
        // then writes them in one transaction. Example: three plain statuses plus one retweet give
        // four users. A repeated author stays in the list and its later row simply replaces the
        // earlier one.
        val users = statuses.map { it.user } +
                    statuses.filter { it.isRetweet }.map { it.retweetedStatus.user } +
                    statuses.filter { it.quotedStatus != null }.map { it.quotedStatus.user } +
                    statuses.filter { it.isRetweet && it.retweetedStatus.quotedStatus != null }
                            .map { it.retweetedStatus.quotedStatus.user }
        add(accountId, users.map { User.from(it) })
    }

    fun getFollowers(accountId: Long, limit: Int = 0): Observable<List<User>> {
        // A limit of zero or less means no LIMIT clause; a limit of 20 binds "20" as the second
        // argument.
        val statement = when {
            limit <= 0 -> db.createQuery("friends", SELECT_FOLLOWERS, accountId.toString())
            else -> db.createQuery("friends", SELECT_FOLLOWERS_LIMITED, accountId.toString(), limit.toString())
        }
        return statement.mapToList { FriendTable.map(it) }
    }

    fun getFollowing(accountId: Long, limit: Int = 0): Observable<List<User>> {
        val statement = when {
            limit <= 0 -> db.createQuery("friends", SELECT_FOLLOWING, accountId.toString())
            else -> db.createQuery("friends", SELECT_FOLLOWING_LIMITED, accountId.toString(), limit.toString())
        }
        return statement.mapToList { FriendTable.map(it) }
    }

    fun getBlockedUsers(accountId: Long): Observable<List<User>> {
        return db.createQuery("blocked_users", SELECT_BLOCKED_USERS, accountId.toString())
                 .mapToList { BlockedUserTable.map(it) }
    }

    /**
     * Deleting first makes this a full replacement of the account's list, so an empty list clears
     * it. Doing both steps in one transaction means observers never see the half-cleared state.
     */
    fun setBlockedUsers(accountId: Long, blockedUsers: List<User>) {
        db.newTransaction().use { t ->
            db.delete("blocked_users", "account_id = ?", accountId.toString())
            blockedUsers.forEach { db.insert("blocked_users", BlockedUserTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE) }
            t.markSuccessful()
        }
    }

    fun isBlocked(accountId: Long, userId: Long): Boolean {
        // True as soon as one matching row exists; use closes the cursor even on the early return.
        db.query(CHECK_BLOCKED_USER, accountId.toString(), userId.toString()).use {
            return it.moveToFirst()
        }
    }

    fun addBlockedUser(accountId: Long, blockedUser: User) {
        val values = BlockedUserTable.values(accountId, blockedUser)
        db.insert("blocked_users", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeBlockedUser(accountId: Long, userId: Long) {
        db.delete("blocked_users", "account_id = ? AND id = ?", accountId.toString(), userId.toString())
    }

    /**
     * A row's presence marks retweets as disabled, and replace-on-conflict makes repeated calls
     * harmless.
     */
    fun disableRetweets(accountId: Long, userId: Long) {
        val values = NoRetweetsUserTable.values(accountId, userId)
        db.insert("no_retweets_users", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun enableRetweets(accountId: Long, userId: Long) {
        db.delete("no_retweets_users", "account_id = ? AND id = ?", accountId.toString(), userId.toString())
    }

    fun areRetweetsDisabled(accountId: Long, userId: Long): Boolean {
        db.query(CHECK_NO_RETWEETS_USER, accountId.toString(), userId.toString()).use {
            return it.moveToFirst()
        }
    }

    fun setDisabledRetweetUsers(accountId: Long, usersId: List<Long>) {
        db.newTransaction().use { t ->
            db.delete("no_retweets_users", "account_id = ?", accountId.toString())
            usersId.forEach { db.insert("no_retweets_users", NoRetweetsUserTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE) }
            t.markSuccessful()
        }
    }

    /**
     * Counts users from all accounts, since users has no account filter; returns 0 if the cursor
     * yields no row.
     */
    fun totalCount(): Int {
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM users", null).use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
            return 0
        }
    }

    fun friendsTotalCount(): Int {
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM friends", null).use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
            return 0
        }
    }

    /**
     * A null value returns an empty list without touching the database.
     */
    fun suggestions(value: String?, limit: Int = 100): List<User> {
        if (value == null) {
            return emptyList()
        }

        // Wrapping the value in % makes it a substring match, so any % or _ typed by the user also
        // acts as a wildcard.
        val query = "%" + value + "%"
        db.query(SUGGESTIONS, query, query, limit.toString()).use { cursor ->
            val values = mutableListOf<User>()
            while (cursor.moveToNext()) {
                // UserTable.map is used for friends rows too, because both halves of the union
                // select the same columns.
                values += UserTable.map(cursor)
            }
            return values
        }
    }
}
