/*
 * Stores each account's favorite users and reuses UserTable both for reading rows and for building
 * them, so the columns here must match the ones UserTable reads and writes.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User

object FavoriteUserTable : BaseTable<User>() {

    const val TABLE_NAME = "favorite_users"

    const val ACCOUNT_ID = "account_id"

    override fun onCreate() = """
        CREATE TABLE $TABLE_NAME(
            id INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            name TEXT NOT NULL,
            screen_name TEXT NOT NULL,
            profile_image_url TEXT NOT NULL,
            description TEXT,
            background_image_url TEXT,
            is_verified INTEGER DEFAULT 0,

            PRIMARY KEY(id, $ACCOUNT_ID)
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

    override fun map(cursor: Cursor) = UserTable.map(cursor)
    override fun values(item: User) = throw UnsupportedOperationException()

    /**
     * Adds account_id to the row built by UserTable, and the key (id, account_id) lets the same
     * user be a favorite of several accounts.
     */
    fun values(accountId: Long, user: User): ContentValues {
        val result = UserTable.values(user)
        result.put(FavoriteUserTable.ACCOUNT_ID, accountId)
        return result
    }

}
