/*
 * Base for the per-table mappers: subclasses supply the DDL, row mapping and ContentValues, and
 * create runs that DDL.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import timber.log.Timber

abstract class BaseTable<out T> {
    abstract fun onCreate(): String
    abstract fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)
    abstract fun values(item: @UnsafeVariance T): ContentValues
    abstract fun map(cursor: Cursor): T

    fun create(db: SQLiteDatabase?) {
        val statement = onCreate()
        Timber.d(statement)
        // With a null db the statement is only logged.
        db?.execSQL(statement)
    }
}
