package it.tallarel.android.fenix2.columns.pager

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.columns.activity.ActivityColumnView
import it.tallarel.android.fenix2.columns.messages.ConversationsColumnView
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.columns.view.ColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.widget.PagerAdapter

class ColumnPagerAdapter(
        private val onPeekListener: (PeekEvent) -> Unit
) : PagerAdapter() {

    /**
     * Indexed by page position; an entry is null while that page is not instantiated.
     */
    private var views: Array<BaseColumnView?> = emptyArray()
    private var columns: Array<Column> = emptyArray()
    /**
     * Saved page states, keyed by the page's column id as a string.
     */
    private var restoreState = Bundle()
    var onFinishUpdate: (() -> Unit)? = null

    fun setColumns(columns: List<Column>) {
        // Pages are rebuilt only when the list of column ids changes
        val differences = if (this.columns.size == columns.size) {
            this.columns.mapIndexed { index, column -> columns[index].id != column.id }
        } else {
            // A different column count always forces a rebuild.
            listOf(true)
        }
        if (differences.any { it }) {
            this.columns = columns.toTypedArray()
            // Cached views are dropped because positions may now point at other columns.
            this.views = arrayOfNulls(columns.size)
            notifyDataSetChanged()
        }
    }

    fun getColumn(position: Int) = columns.getOrNull(position)

    /**
     * Returns null instead of -1 when no column has this id.
     */
    fun findColumnPosition(columnId: Long) = columns.indexOfFirst { it.id == columnId }.let {
        if (it > -1) it else null
    }

    fun getColumnTypeIndex(vararg type: Column.Type): Int? {
        val index = columns.indexOfFirst { type.contains(it.type) }
        if (index > -1) return index
        return null
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        container?.run {
            val column = columns[position]
            val view = when (column.type) {
                Column.Type.ACTIVITY -> ActivityColumnView(context, column, onPeekListener)
                Column.Type.MESSAGES -> ConversationsColumnView(context, column, onPeekListener)
                else -> ColumnView(context, column, onPeekListener)
            }
            // The id equals the position, so the pager can find a page with findViewById(position).
            view.id = position
            addView(view)
            views[position] = view
            // Gets null when this column has no saved state.
            view.restoreState(restoreState.getParcelable(column.id.toString()))
            return view
        }
        return null
    }

    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
        // Stored on destroy so a page scrolled out of range and rebuilt later gets its state back.
        restoreState.putParcelable((view as BaseColumnView).getColumn()?.id.toString(), view.saveState())
        // After setColumns the array is new, so a page of the old list leaves it alone.
        if (views.getOrNull(position) === view) views[position] = null
        container?.removeView(view)
    }

    override fun getCount(): Int = columns.size

    /**
     * Every page is rebuilt when the columns change, so each position shows its new column.
     */
    override fun getItemPosition(obj: Any?): Int = POSITION_NONE

    override fun isViewFromObject(view: View?, obj: Any?): Boolean = view === obj

    override fun saveState(): Parcelable {
        val state = Bundle()
        views.filterNotNull().forEach {
            state.putParcelable(it.getColumn()?.id.toString(), it.saveState())
        }
        return state
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        // Cleared first so columns absent from the new state do not keep old entries.
        restoreState.clear()
        (state as Bundle).classLoader = loader
        restoreState.putAll(state)
    }

    override fun finishUpdate(container: ViewGroup?) {
        // Not called while there are no columns.
        if (onFinishUpdate != null && columns.isNotEmpty()) onFinishUpdate?.invoke()
    }

}
