/*
 * Stores each account's columns in the "columns" table through SQLBrite, offering reactive queries
 * that emit again when the table changes and blocking reads that open, read and close a cursor.
 * Columns are ordered by position: addColumn appends after the highest position, updatePositions
 * renumbers from list order, and removeColumn deletes a column and its tweets and then renumbers
 * the rest in one transaction. Read progress is kept in last_read_id and last_marked_ID, and
 * last_update holds a timestamp in epoch milliseconds.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.api.twitter.TweetMarker
import it.tallarel.android.fenix2.data.db.table.ColumnTable
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.getDate
import rx.Observable
import java.util.Date

class ColumnsStore(db: BriteDatabase) : BaseStore(db) {
    companion object {
        const val SELECT_ALL = """
            SELECT *
            FROM columns
            WHERE account_id = ?
            ORDER BY position
        """

        const val SELECT_ONE = """
            SELECT *
            FROM columns
            WHERE id = ?
        """

        /**
         * Has no account filter, so the maximum covers the columns of every account.
         */
        const val SELECT_LAST_POSITION = """
            SELECT MAX(position)
            FROM columns
        """

        const val SELECT_LAST_READ_ID = """
            SELECT last_read_id
            FROM columns
            WHERE id = ?
            AND account_id = ?
        """

    }

    /**
     * The query is registered on the "columns" table, so it runs again and emits a new list in
     * position order after writes that go through BriteDatabase.
     */
    @CheckResult
    fun get(accountId: Long): Observable<List<Column>> = db.createQuery("columns", SELECT_ALL, accountId.toString())
            .mapToList { ColumnTable.map(it) }

    @CheckResult
    fun getColumn(columnId: Long): Observable<Column> = db.createQuery("columns", SELECT_ONE, columnId.toString())
            .mapToOne { ColumnTable.map(it) }

    /**
     * Reads synchronously on the calling thread and returns the account's columns in position
     * order, or an empty list when it has none.
     */
    fun getImmediate(accountId: Long): List<Column>? {
        val cursor = db.query(SELECT_ALL, accountId.toString())
        val values = mutableListOf<Column>()
        while (cursor.moveToNext()) {
            values.add(ColumnTable.map(cursor))
        }
        cursor.close()
        return values
    }

    /**
     * Matches on the column id alone, so the account is not checked.
     */
    fun updateLastReadId(column: Column, lastReadId: Long) {
        val values = ContentValues()
        values.put("last_read_id", lastReadId)
        db.writableDatabase.update("columns", values, "id = ?", arrayOf(column.id.toString()))
    }

    /**
     * Both fields get the marker id, so the read point and the marked point match afterwards.
     */
    fun updateLastRead(column: Column, marker: TweetMarker.Marker) {
        val values = ContentValues()
        values.put("last_read_id", marker.id)
        values.put("last_marked_ID", marker.id)
        db.update("columns", values, "id = ?", column.id.toString())
    }

    fun getLastReadId(column: Column): Long? {
        // Both the id and the account must match, and when no row matches the result is null.
        val cursor = db.query(SELECT_LAST_READ_ID, column.id.toString(), column.accountId.toString())
        val result = if (cursor.moveToFirst()) {
            cursor.getLong(0)
        } else {
            null
        }
        cursor.close()
        return result
    }

    /**
     * The new column takes the position after the current highest one, or 0 when getLastPosition
     * returns null; with positions 0 to 2 stored, it gets 3.
     */
    fun addColumn(column: Column): Long {
        val values = ColumnTable.values(column)
        val lastPosition = getLastPosition()
        values.put("position", lastPosition?.plus(1) ?: 0)
        return db.insert("columns", values)
    }

    private fun getLastPosition(): Int? {
        val cursor = db.query(SELECT_LAST_POSITION)
        val result = if (cursor.moveToFirst()) {
            cursor.getInt(0)
        } else {
            null
        }
        cursor.close()
        return result
    }

    /**
     * The two deletes and the renumbering commit together, or none of them is kept.
     */
    fun removeColumn(accountId: Long, column: Column, updatedPositions: List<Column>) {
        newTransaction().use {
            val whereClause = "id = ? AND account_id = ?"
            db.delete("columns", whereClause, column.id.toString(), accountId.toString())
            db.delete("tweets", "column_id = ? AND account_id = ?", column.id.toString(), accountId.toString())
            updatePositions(accountId, updatedPositions)
            it.markSuccessful()
        }
    }

    /**
     * The index in the list becomes the position, so [column 5, column 2] gives column 5 position
     * 0 and column 2 position 1. Columns missing from the list keep their stored position.
     */
    fun updatePositions(accountId: Long, positions: List<Column>) {
        val accountParam = accountId.toString()
        newTransaction().use {
            positions.forEachIndexed { index, column ->
                val values = ContentValues()
                values.put("position", index)

                val whereClause = "id = ? AND account_id = ?"
                db.update("columns", values, whereClause, column.id.toString(), accountParam)
            }
            it.markSuccessful()
        }
    }

    /**
     * Deletes only the column rows, not the tweets stored for those columns.
     */
    fun removeAccountColumns(accountId: Long) {
        db.delete("columns", "account_id = ?", accountId.toString())
    }

    fun updateColumnsMarker(account: Account) {
        // Copies each column's last_read_id into last_marked_ID for every column of the account in
        // one statement.
        db.execute("UPDATE columns SET last_marked_ID = last_read_id WHERE account_id = ?", account.id)
    }

    /**
     * Returns null when no column has this id.
     */
    fun getLastUpdated(columnId: Long): Date? {
        val cursor = db.query("SELECT last_update FROM columns WHERE id = ?", columnId.toString())
        val result = if (cursor.moveToFirst()) {
            cursor.getDate("last_update")
        } else {
            null
        }
        cursor.close()
        return result
    }

    fun setLastUpdated(columnId: Long, lastUpdate: Date) {
        val values = ContentValues()
        // Stored as epoch milliseconds.
        values.put("last_update", lastUpdate.time)
        db.writableDatabase.update("columns", values, "id = ?", arrayOf(columnId.toString()))
    }

    /**
     * Creates the timeline, activity and messages columns at positions 0, 1 and 2. The type is
     * stored as the enum ordinal, so reordering Column.Type would change what existing rows mean.
     */
    fun initDefaultColumns(accountId: Long) {
        val columns = listOf(ContentValues().apply {
            put("account_id", accountId)
            put("position", 0)
            put("type", Column.Type.TIMELINE.ordinal)
        }, ContentValues().apply {
            put("account_id", accountId)
            put("position", 1)
            put("type", Column.Type.ACTIVITY.ordinal)
        }, ContentValues().apply {
            put("account_id", accountId)
            put("position", 2)
            put("type", Column.Type.MESSAGES.ordinal)
        })

        // The three inserts commit together, so an account never ends up with only some of its
        // default columns.
        db.newTransaction().use { transaction ->
            columns.forEach {
                db.insert("columns", it)
            }
            transaction.markSuccessful()
        }
    }
}
