/*
 * Persists the timeline columns, each tied to an account, in the columns table and maps them to
 * and from Column objects. The column type is kept as its enum ordinal, and position has a default
 * of -1. onUpgrade adds the fields that later schema versions introduced.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.getInt
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getStringOrNull

object ColumnTable : BaseTable<Column>() {
    const val TABLE_NAME = "columns"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val TYPE = "type"
    const val LAST_READ_ID = "last_read_id"
    const val LAST_MARKED_ID = "last_marked_ID"
    const val POSITION = "position"
    const val LIST_ID = "list_id"
    const val QUERY = "query"
    const val LAST_UPDATE = "last_update"

    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $ACCOUNT_ID INTEGER NOT NULL,
            $TYPE INTEGER NOT NULL,
            $LAST_READ_ID INTEGER DEFAULT NULL,
            $LIST_ID INTEGER DEFAULT NULL,
            $QUERY TEXT DEFAULT NULL,
            $POSITION INTEGER NOT NULL DEFAULT -1,
            $LAST_MARKED_ID INTEGER DEFAULT NULL,
            $LAST_UPDATE INTEGER DEFAULT NULL
        )
    """
    }

    /**
     * Each step checks only oldVersion, so the steps accumulate: upgrading from version 2 adds
     * last_marked_ID and then last_update, and upgrading from 4 adds only last_update.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LAST_MARKED_ID INTEGER DEFAULT NULL;")
        }
        if (oldVersion < 5) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LAST_UPDATE INTEGER DEFAULT NULL;")
        }
    }

    /**
     * Column.Type.values() is indexed by the stored ordinal, so reordering or inserting enum
     * constants reassigns existing rows, and an out-of-range value throws.
     */
    override fun map(cursor: Cursor): Column {
        return Column(
            cursor.getLong(ID),
            cursor.getLong(ACCOUNT_ID),
            Column.Type.values()[cursor.getInt(TYPE)],
            cursor.getInt(POSITION),
            cursor.getLong(LAST_READ_ID),
            cursor.getLong(LAST_MARKED_ID),
            cursor.getLong(LIST_ID),
            cursor.getStringOrNull(QUERY)
        )
    }

    /**
     * id is left to AUTOINCREMENT and last_update is not written, so an update made with these
     * values leaves last_update unchanged.
     */
    override fun values(item: Column): ContentValues {
        val cv = ContentValues()
        cv.put(ACCOUNT_ID, item.accountId)
        cv.put(TYPE, item.type.ordinal)
        cv.put(LAST_READ_ID, item.lastReadId)
        cv.put(LAST_MARKED_ID, item.lastMarkedId)
        cv.put(LIST_ID, item.listId)
        cv.put(QUERY, item.query)
        cv.put(POSITION, item.position)

        return cv
    }
}
