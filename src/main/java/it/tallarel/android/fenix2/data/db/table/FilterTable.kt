/*
 * Persists user-defined filters, one row per filter, with the type column holding the Filter
 * subclass name. values writes the type as the subclass's simple class name, and map switches on
 * that same string to rebuild the subclass, so renaming a subclass stops rows already stored from
 * being read. User filters keep the numeric user id as text in value and the screen name in label;
 * the other kinds leave label NULL.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString

object FilterTable : BaseTable<Filter>() {

    const val TABLE_NAME = "filters"

    const val ID = "id"
    const val TYPE = "type"
    const val VALUE = "value"
    const val LABEL = "label"

    /**
     * The unique (type, value) pair rejects a second identical filter of one kind, while the same
     * text may still exist as, say, both a Keyword and a Hashtag.
     */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $TYPE TEXT NOT NULL,
            $VALUE TEXT NOT NULL,
            $LABEL TEXT DEFAULT NULL,

            CONSTRAINT unique_filter_per_type UNIQUE ($TYPE, $VALUE)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun map(cursor: Cursor): Filter {
        val id = cursor.getLong(ID)
        val value = cursor.getString(VALUE)
        val type = cursor.getString(TYPE)

        return when (type) {
            Filter.Keyword::class.java.simpleName -> Filter.Keyword(id, value)
            Filter.Hashtag::class.java.simpleName -> Filter.Hashtag(id, value)
            Filter.User::class.java.simpleName -> {
                val userScreenName = cursor.getString(LABEL)
                // toLong throws NumberFormatException if the stored value is not a whole number.
                Filter.User(id, value.toLong(), userScreenName)
            }
            Filter.Client::class.java.simpleName -> Filter.Client(id, value)
            else -> throw UnsupportedOperationException("Invalid filter type $type")
        }
    }

    override fun values(item: Filter): ContentValues = ContentValues().apply {
        // Negative ids are never written, so on insert AUTOINCREMENT assigns the id.
        if (item.id >= 0) {
            put(ID, item.id)
        }

        put(TYPE, item.javaClass.simpleName)
        when (item) {
            is Filter.Keyword -> put(VALUE, item.keyword)
            is Filter.Hashtag -> put(VALUE, item.hashtag)
            is Filter.Client -> put(VALUE, item.client)
            is Filter.User -> {
                put(VALUE, item.userId.toString())
                put(LABEL, item.userScreenName)
            }
        }
    }
}
