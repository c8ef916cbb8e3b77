/*
 * Defines how link previews are stored in SQLite: one row per URL, with the title, domain, image
 * and excerpt as optional text columns. onCreate supplies the CREATE TABLE statement, map turns
 * the current cursor row into a WebPreview, and values turns a WebPreview back into ContentValues
 * for insert or update.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.link_preview.WebPreview
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object WebPreviewTable: BaseTable<WebPreview>(){

    const val TABLE_NAME = "web_previews"
    const val URL = "url"
    const val TITLE = "title"
    const val DOMAIN = "domain"
    const val IMAGE = "image"
    const val EXCERPT = "excerpt"

    override fun onCreate(): String {
        // Because url is the primary key, a second preview for the same URL clashes with the
        // first. Every other column may be NULL.
        return """
        CREATE TABLE $TABLE_NAME(
            $URL TEXT PRIMARY KEY,
            $TITLE TEXT DEFAULT NULL,
            $DOMAIN TEXT DEFAULT NULL,
            $IMAGE TEXT DEFAULT NULL,
            $EXCERPT TEXT DEFAULT NULL
        )
    """
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    override fun map(cursor: Cursor): WebPreview {
        return with(cursor) {
            // The url is read with getString, since its column is the key. The other fields use
            // getStringOrNull because their columns can hold NULL.
            WebPreview(
                url = getString(URL),
                title = getStringOrNull(TITLE),
                domain = getStringOrNull(DOMAIN),
                excerpt = getStringOrNull(EXCERPT),
                image = getStringOrNull(IMAGE)
            )
        }
    }

    override fun values(item: WebPreview): ContentValues {
        // All five columns are always put, so a null field is written as NULL instead of being
        // left out.
        return ContentValues().apply {
            put(URL, item.url)
            put(TITLE, item.title)
            put(IMAGE, item.image)
            put(EXCERPT, item.excerpt)
            put(DOMAIN, item.domain)
        }
    }

}
