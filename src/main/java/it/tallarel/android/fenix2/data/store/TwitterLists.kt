/*
 * Stores Twitter lists per account in the twitter_list table: get returns a live query,
 * getImmediate reads once, and add inserts inside one transaction.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.TwitterListTable
import it.tallarel.android.fenix2.data.model.TwitterList
import rx.Observable

class TwitterLists(db: BriteDatabase) : BaseStore(db) {

    fun get(accountId: Long): Observable<List<TwitterList>> {
        // Naming the table makes sqlbrite emit a fresh list whenever twitter_list changes through
        // this database.
        return db.createQuery("twitter_list", SELECT_ALL, accountId.toString())
                .mapToList { TwitterListTable.map(it) }
    }

    /**
     * Runs the same query once on the calling thread; no matching rows gives an empty list.
     */
    fun getImmediate(accountId: Long): List<TwitterList> {
        val cursor = db.query(SELECT_ALL, accountId.toString())
        val values = mutableListOf<TwitterList>()
        while (cursor.moveToNext()) {
            values.add(TwitterListTable.map(cursor))
        }
        cursor.close()
        return values
    }

    fun deleteAll(accountId: Long) {
        db.delete("twitter_list", "account_id = ?",
                accountId.toString())
    }

    fun add(list: TwitterList) {
        add(listOf(list))
    }

    /**
     * The inserts commit together only after markSuccessful; an exception rolls them all back.
     * CONFLICT_REPLACE overwrites rows that clash on a unique key.
     */
    fun add(updatedLists: List<TwitterList>) {
        newTransaction().use({
            for (it in updatedLists) {
                db.insert("twitter_list", TwitterListTable.values(it),
                        SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Here it is the transaction, because the loop's it is out of scope.
            it.markSuccessful()
        })
    }

    companion object {
        const val SELECT_ALL = "SELECT * FROM twitter_list WHERE account_id = ?"
    }

}
