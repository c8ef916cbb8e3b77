/*
 * Reads and writes rows of the accounts table through the shared BriteDatabase, offering a live
 * Observable of all accounts beside blocking reads, and single-row insert, update and delete keyed
 * by id.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase
import android.support.annotation.CheckResult

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.AccountTable
import it.tallarel.android.fenix2.data.model.Account

import rx.Observable

class AccountsStore(db: BriteDatabase) : BaseStore(db) {

    /**
     * Emits a fresh list each time the accounts table is changed through this BriteDatabase, so
     * subscribers see inserts and removals.
     */
    @CheckResult
    fun get(): Observable<List<Account>> {
        return db.createQuery("accounts", SELECT_ALL)
                .mapToList { AccountTable.map(it) }
    }

    /**
     * Blocking one-shot read that yields an empty list, not null, when the table is empty.
     */
    fun getImmediate(): List<Account>? {
        val cursor = db.query(SELECT_ALL)
        val values = arrayListOf<Account>()
        while (cursor.moveToNext()) {
            values.add(AccountTable.map(cursor))
        }
        cursor.close()
        return values
    }

    /**
     * Returns null both for a null id and when no row matches.
     */
    operator fun get(id: Long?): Account? {
        var account: Account? = null
        if (id != null) {
            val cursor = db.query(SELECT_ONE,
                                  id.toString())

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    account = AccountTable.map(cursor)
                }
                cursor.close()
            }
        }
        return account
    }

    fun add(account: Account?) {
        if (account != null) {
            db.insert("accounts", AccountTable.values(account))
        }
    }

    /**
     * Rewrites the row whose id matches account.id; if no row matches, nothing is inserted.
     */
    fun update(account: Account) {
        db.update("accounts", AccountTable.values(account), SQLiteDatabase.CONFLICT_REPLACE, "id = ?", account.id.toString())
    }

    fun remove(accountId: Long) {
        db.delete("accounts", "id = ?", accountId.toString())
    }

    companion object {
        const val SELECT_ALL = "SELECT * FROM accounts"
        const val SELECT_ONE = "SELECT * FROM accounts WHERE id = ?"
    }

}
