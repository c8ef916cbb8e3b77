/*
 * Maps saved search queries between the saved_searches SQLite table and the SavedSearch model, one
 * row per query tagged with its account id. onCreate gives the DDL, map reads the current cursor
 * row, and values writes a model back under the same three column names.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString

object SavedSearchTable : BaseTable<SavedSearch>() {
    const val TABLE_NAME = "saved_searches"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val QUERY = "query"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $ACCOUNT_ID INTEGER NOT NULL,
            $QUERY TEXT
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?,
                           oldVersion: Int,
                           newVersion: Int) {

    }

    override fun map(cursor: Cursor): SavedSearch =
            SavedSearch(
                    id = cursor.getLong(ID),
                    accountId = cursor.getLong(ACCOUNT_ID),
                    query = cursor.getString(QUERY)
            )

    /**
     * The id is written explicitly, so the row's INTEGER PRIMARY KEY comes from the model instead
     * of being assigned by SQLite.
     */
    override fun values(item: SavedSearch): ContentValues = ContentValues().apply {
        put(ID, item.id)
        put(ACCOUNT_ID, item.accountId)
        put(QUERY, item.query)
    }

}
