/*
 * Caches link previews in the web_previews table through the BriteDatabase: insert writes a
 * preview's column values, get maps the first row whose url matches, and totalCount counts all
 * rows.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.WebPreviewTable
import it.tallarel.android.fenix2.link_preview.WebPreview

class WebPreviews(db: BriteDatabase) : BaseStore(db){

    operator fun get(url: String): WebPreview? {
        val cursor = db.query("SELECT * FROM web_previews WHERE url = ?", url)
        var preview: WebPreview? = null
        // If no row matches, the cursor is empty and get returns null.
        if (cursor.moveToFirst()) {
            preview = WebPreviewTable.map(cursor)
        }
        cursor.close()
        return preview
    }

    fun insert(preview: WebPreview) {
        db.insert("web_previews",
                WebPreviewTable.values(preview),
                SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun totalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM web_previews", null)
        var count: Int? = null
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        // Falls back to 0 if the query gives back no row.
        return count ?: 0
    }

}
