package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.db.table.DraftTable
import it.tallarel.android.fenix2.data.model.Draft
import rx.Observable

/**
 * Store for saved compose drafts in the drafts table.
 */
class Drafts(db: BriteDatabase):  BaseStore(db) {

    fun get(): Observable<List<Draft>> {
        // Emits every draft again whenever drafts changes through this database.
        return db.createQuery("drafts", "SELECT * FROM drafts")
                .mapToList { DraftTable.map(it) }
    }

    fun get(draftId: Long): Draft? {
        val cursor = db.query("SELECT * FROM drafts WHERE id = ?", draftId.toString())
        // Null when no draft has this id.
        val draft = if (cursor.moveToFirst()) DraftTable.map(cursor) else null
        cursor.close()
        return draft
    }

    fun add(statusUpdate: StatusUpdate): Long {
        // Returns the new row id of the draft.
        return db.insert("drafts", DraftTable.values(statusUpdate))
    }

    fun delete(draft: Draft) {
        db.delete("drafts", "id = ?", draft.id.toString())
    }
}
