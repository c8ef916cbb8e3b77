/*
 * Reads Cursor columns by name instead of index and maps rows to values. Each variant resolves the
 * index with getColumnIndex, which gives -1 for an unknown column. The OrNull and default-value
 * variants turn that -1 into null or the default, while the plain variants pass it straight to the
 * index-based getter. first, firstOrDefault and map close the cursor after reading, so the cursor
 * is spent once any of them returns.
 */
package it.tallarel.android.fenix2.util

import android.database.Cursor
import java.util.Date

fun Cursor.getString(columnName: String): String {
    return getString(getColumnIndex(columnName))
}

fun Cursor.getStringOrNull(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (index > -1) getString(index) else null
}

fun Cursor.getString(columnName: String, defaultValue: String): String {
    var result = defaultValue
    val index = getColumnIndex(columnName)
    if (index > -1) {
        result = getString(index)
    }
    return result
}

fun Cursor.getLong(columnName: String): Long {
    val index = getColumnIndex(columnName)
    return getLong(index)
}

fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if(index> -1) getLong(index) else null
}

/**
 * The column is read as epoch milliseconds; a stored 0 gives the epoch start.
 */
fun Cursor.getDate(columnName: String): Date {
    val index = getColumnIndex(columnName)
    val timestamp = getLong(index)
    return Date(timestamp)
}

fun Cursor.getLong(columnName: String, defaultValue: Long): Long {
    val index = getColumnIndex(columnName)
    return if(index > -1) getLong(index) else defaultValue
}

fun Cursor.getInt(columnName: String): Int {
    val index = getColumnIndex(columnName)
    return getInt(index)
}

fun Cursor.getBoolean(columnName: String, defaultValue: Boolean = false): Boolean {
    val index = getColumnIndex(columnName)
    // Only a stored 1 counts as true, so 2 or -1 give false. A missing column gives defaultValue.
    return if (index > -1) getInt(index) == 1 else defaultValue
}

/**
 * map runs with the cursor on its first row. The result is null when the cursor has no rows, or
 * when map itself returns null.
 */
fun <T> Cursor.first(map: Cursor.() -> T): T? {
    val result = if (moveToFirst()) {
        map(this)
    } else {
        null
    }
    close()
    return result
}

fun <T> Cursor.firstOrDefault(defaultValue: T, map: Cursor.() -> T): T {
    val result = if (moveToFirst()) {
        map(this)
    } else null
    close()
    // A map that returns null also ends up as defaultValue, not only an empty cursor.
    return result ?: defaultValue
}

/**
 * Iteration starts from the cursor's current position. A fresh cursor at -1 yields every row, but
 * one already moved yields only the rows after it.
 */
fun <T> Cursor.map(map: Cursor.() -> T): List<T> {
    val result = mutableListOf<T>()
    while (moveToNext()) {
        result.add(map(this))
    }
    close()
    return result
}
