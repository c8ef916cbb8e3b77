/*
 * Shows column pages in a pager and gets its columns from a presenter. Touches go to a peek
 * overlay first. The presenter is created in onFinishInflate and is started and stopped as the
 * view attaches to and detaches from the window, so inflation must come before attachment. Page
 * lookups rely on the adapter setting each page view's id to its position. A restored page index
 * is held in pendingRestorePosition until the first column list arrives.
 */
package it.tallarel.android.fenix2.columns.pager

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent

import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekLayout
import it.tallarel.android.fenix2.widget.ViewPager

class ColumnPagerView(context: Context?, attrs: AttributeSet?) : ViewPager(context, attrs), ColumnPagerPresenter.View {

    private lateinit var presenter: ColumnPagerPresenter

    private val peekLayout = PeekLayout(this.context)
    private val adapter = ColumnPagerAdapter { peekLayout.show(it) }
    private var pendingRestorePosition: Int? = null

    /**
     * The setter passes the value to the adapter, which calls it at the end of each pager update
     * while it has columns.
     */
    var onFinishUpdate: (() -> Unit)? = null
        set(value) {
            adapter.onFinishUpdate = value
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setAdapter(adapter)
        // Keeps up to two pages on each side attached, so findViewById can reach them and
        // setLoading reaches at most five column views.
        offscreenPageLimit = 2
        presenter = ColumnPagerPresenter(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.stop()
    }

    /**
     * The peek overlay gets each event first, and the pager intercepts only when peek declines it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = if (peekLayout.onTouchEvent(ev)) true else super.onTouchEvent(ev)

    override fun showColumns(columns: List<Column>) {
        adapter.setColumns(columns)
        // Runs after setColumns so the saved index points into the loaded list. It is then cleared
        // so later reloads do not jump back to it.
        pendingRestorePosition?.let {
            showColumn(it)
            pendingRestorePosition = null
        }
    }

    fun setOnPeekAction(listener: (PeekAction) -> Unit) {
        peekLayout.onPeekAction = listener
    }

    fun pageSelected() = pageSelections().map { Pair(adapter.getColumn(it), it) }

    fun unreadCount(position: Int) = getColumnView(position)?.unreadCount()

    fun goToTop() {
        currentColumnView()?.goToTop()
    }

    fun showColumn(position: Int) {
        setCurrentItem(position, true)
    }

    fun showColumnWithId(columnId: Long) {
        adapter.findColumnPosition(columnId)?.let {
            // Posted to the message queue, so the page changes on a later main-thread pass instead
            // of inside the caller. Unknown ids do nothing.
            post { showColumn(it) }
        }
    }

    /**
     * Works because instantiateItem sets each page's id to its position. It gives null for a
     * position whose page is not attached.
     */
    private fun getColumnView(position: Int) = findViewById(position) as BaseColumnView?

    private fun currentColumnView() = getColumnView(currentItem)

    fun currentColumn() = currentColumnView()?.getColumn()

    fun setLoading(loading: Boolean) {
        (0..childCount - 1).forEach {
            val child = getChildAt(it)
            if (child is BaseColumnView) {
                child.setLoading(loading)
            }
        }
    }

    fun showActivity() = showColumn(Column.Type.ACTIVITY)

    /**
     * Picks the first column in list order whose type is either MENTIONS or ACTIVITY, so an
     * earlier activity column wins over a later mentions column.
     */
    fun showMentions() = showColumn(Column.Type.MENTIONS, Column.Type.ACTIVITY)

    fun showFavorites() = showColumn(Column.Type.FAVORITE_USERS)

    fun showMessages() = showColumn(Column.Type.MESSAGES)

    /**
     * Returns true as soon as a matching column is found, even though the page switch itself
     * happens later through post.
     */
    private fun showColumn(vararg type: Column.Type): Boolean {
        adapter.getColumnTypeIndex(*type)?.let {
            post {
                showColumn(it)
            }
            return true
        }
        return false
    }

    override fun onSaveInstanceState(): Parcelable {
        return super.onSaveInstanceState()!!
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        // Columns load asynchronously, so the saved page is selected once they arrive
        when (state) {
            is SavedState -> pendingRestorePosition = state.position
        }
    }

}
