/*
 * Keeps, per account, the ids of users listed as no-retweets users. The pair of user id and
 * account id is the key, so each user is listed at most once per account, and map returns only the
 * user id.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.util.getLong

object NoRetweetsUserTable : BaseTable<Long>() {

    const val TABLE_NAME = "no_retweets_users"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Any upgrade from a version below 8 runs the full CREATE statement to add the table.
        when {
            oldVersion < 8 -> db?.execSQL(onCreate())
        }
    }

    override fun map(cursor: Cursor): Long {
        return cursor.getLong(ID)
    }

    fun values(accountId: Long, userId: Long): ContentValues = ContentValues().apply {
        put(ID, userId)
        put(ACCOUNT_ID, accountId)
    }

    override fun values(item: Long): ContentValues {
        throw UnsupportedOperationException()
    }
}
