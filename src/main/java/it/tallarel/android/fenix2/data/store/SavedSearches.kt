/*
 * Stores each account's saved searches in the "saved_searches" table and hands them out as an
 * Observable that emits again whenever this BriteDatabase writes to that table. add replaces rows
 * by key in one transaction, and the delete methods only touch rows of the given account.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.SavedSearchTable
import it.tallarel.android.fenix2.data.model.SavedSearch
import rx.Observable

class SavedSearches(db: BriteDatabase) : BaseStore(db) {

    @CheckResult
    fun get(accountId: Long): Observable<List<SavedSearch>> {
        return db.createQuery("saved_searches", SELECT_ALL, accountId.toString())
                .mapToList { SavedSearchTable.map(it) }
    }

    fun deleteAll(accountId: Long) {
        db.delete("saved_searches",
                  "account_id = ?",
                  accountId.toString())
    }

    fun delete(accountId: Long, searchId: Long) {
        db.delete("saved_searches", "account_id = ? AND " +
                "id = ?", accountId.toString(), searchId.toString())
    }

    fun add(search: SavedSearch) {
        add(listOf(search))
    }

    /**
     * Inserts every search in one transaction, so a failure keeps none of them; CONFLICT_REPLACE
     * lets a search with the same key be overwritten.
     */
    fun add(updatedSearches: List<SavedSearch>) {
        newTransaction().use { transaction ->
            updatedSearches.forEach { db.insert("saved_searches", SavedSearchTable.values(it), CONFLICT_REPLACE) }
            transaction.markSuccessful()
        }
    }

    companion object {
        const val SELECT_ALL = "SELECT * FROM saved_searches WHERE " +
                "account_id = ?"
    }
}
