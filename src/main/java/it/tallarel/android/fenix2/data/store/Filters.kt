/*
 * Reads and writes rows of the "filters" table through a BriteDatabase, turning each row into a
 * Filter with FilterTable.map. Reads come in two forms: reactive queries that emit again when the
 * "filters" table changes through this same database, and immediate cursor reads that return one
 * snapshot on the calling thread. The matcher reads group filters by subtype into four
 * FilterMatcher objects, always in the order Keywords, Hashtags, Users, Clients. Writes go through
 * the same database, which is what lets the reactive reads see them.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase
import android.support.annotation.CheckResult
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.data.db.table.FilterTable
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.filters.FilterMatcher
import rx.Observable

class Filters(db: BriteDatabase) : BaseStore(db) {
    @CheckResult
    fun getFilters(): Observable<List<Filter>> = db.createQuery("filters", SELECT_ALL)
            .mapToList { FilterTable.map(it) }

    fun getFiltersImmediate(): List<Filter> {
        val cursor = db.query(SELECT_ALL)
        val list = mutableListOf<Filter>()

        while (cursor.moveToNext()) {
            list.add(FilterTable.map(cursor))
        }

        cursor.close()
        return list
    }

    /**
     * Every emission rebuilds all four matchers, so a subtype with no saved filters still gets a
     * matcher built from an empty array.
     */
    val matchers: Observable<List<FilterMatcher>> get() {
        return db.createQuery("filters", SELECT_ALL)
                .mapToList { FilterTable.map(it) }
                .map { filters ->
                    listOf(FilterMatcher.Keywords(*filters.filterIsInstance<Filter.Keyword>().toTypedArray()),
                            FilterMatcher.Hashtags(*filters.filterIsInstance<Filter.Hashtag>().toTypedArray()),
                            FilterMatcher.Users(*filters.filterIsInstance<Filter.User>().toTypedArray()),
                            FilterMatcher.Clients(*filters.filterIsInstance<Filter.Client>().toTypedArray()))
                }
    }

    /**
     * Applies the same grouping as matchers, but to a single synchronous read. The cursor is
     * closed before the matchers are built.
     */
    fun getMatchersImmediate(): List<FilterMatcher> {
        val cursor = db.query(SELECT_ALL)
        val list = mutableListOf<Filter>()

        while (cursor.moveToNext()) {
            list.add(FilterTable.map(cursor))
        }

        cursor.close()
        return listOf(FilterMatcher.Keywords(*list.filterIsInstance<Filter.Keyword>().toTypedArray()),
                FilterMatcher.Hashtags(*list.filterIsInstance<Filter.Hashtag>().toTypedArray()),
                FilterMatcher.Users(*list.filterIsInstance<Filter.User>().toTypedArray()),
                FilterMatcher.Clients(*list.filterIsInstance<Filter.Client>().toTypedArray()))
    }


    fun add(filter: Filter) {
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped silently and does
        // not throw.
        db.insert("filters", FilterTable.values(filter), SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun delete(id: Long) {
        db.delete("filters", "id = ?", id.toString())
    }

    /**
     * Returns the first user filter whose stored value equals the user's id as text. It returns
     * null when no row matches.
     */
    fun isMuted(user: User): Filter? {
        val cursor = db.query(IS_USER_MUTED, user.id.toString())
        var result: Filter? = null
        if (cursor.moveToFirst()) {
            result = FilterTable.map(cursor)
        }

        cursor.close()
        return result
    }

    companion object {
        const val SELECT_ALL = "SELECT * FROM filters"

        // User filters are stored with the simple class name as type and the user id as value
        private val IS_USER_MUTED = "${SELECT_ALL} WHERE type = '${Filter.User::class.java.simpleName}' AND value = ?"
    }
}
