/*
 * Shared base for stores holding the BriteDatabase and exposing its transactions.
 */
package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase

abstract class BaseStore(protected val db: BriteDatabase) {

    fun newTransaction(): BriteDatabase.Transaction {
        return db.newTransaction()
    }

}
