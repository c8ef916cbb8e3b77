/*
 * Maps Twitter lists owned by an account between the twitter_list table and the TwitterList model.
 * map and values use the same four column constants, so a row written by values reads back through
 * map.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object TwitterListTable : BaseTable<TwitterList>() {
    const val TABLE_NAME = "twitter_list"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val DESCRIPTION = "description"

    /**
     * Only ACCOUNT_ID is required; NAME has no NOT NULL constraint and DESCRIPTION defaults to
     * NULL when omitted.
     */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $ACCOUNT_ID INTEGER NOT NULL,
            $NAME TEXT,
            $DESCRIPTION TEXT DEFAULT NULL
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?,
                           oldVersion: Int,
                           newVersion: Int) {

    }

    /**
     * name and description may be NULL in the schema; a NULL description maps to null.
     */
    override fun map(cursor: Cursor): TwitterList =
            TwitterList(
                    id = cursor.getLong(ID),
                    accountId = cursor.getLong(ACCOUNT_ID),
                    name = cursor.getString(NAME),
                    description = cursor.getStringOrNull(DESCRIPTION))

    /**
     * The id comes from the model rather than from SQLite, and a null description is put as-is,
     * storing SQL NULL that map turns back into null.
     */
    override fun values(item: TwitterList): ContentValues = ContentValues().apply {
        put(ID, item.id)
        put(ACCOUNT_ID, item.accountId)
        put(NAME, item.name)
        put(DESCRIPTION, item.description)
    }

}
