/*
 * Builds on the support ViewPager. Every selected position goes into a PublishSubject through a
 * listener added in init, and the current position is sent again whenever the adapter's data
 * changes. While a listener is set, dispatchTouchEvent watches moves and reports horizontal pulls
 * past either end, without consuming the touch. SavedState wraps the parent's state with the
 * current position, and onRestoreInstanceState unwraps it before passing it up.
 */
package it.tallarel.android.fenix2.widget

import android.content.Context
import android.database.DataSetObserver
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.view.AbsSavedState
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent

import rx.Observable
import rx.subjects.PublishSubject

/**
 * ViewPager that reports page selections as an Observable, tells a listener how far the user
 * pulls past the first or the last page, and saves its current page where subclasses can read it.
 */
open class ViewPager(context: Context?, attrs: AttributeSet?) : android.support.v4.view.ViewPager(context, attrs) {

    interface OnOverscrollListener {
        /**
         * gravity is Gravity.START when pulling past the first page and Gravity.END past the last;
         * overscroll is the pull distance in dp.
         */
        fun onOverscroll(gravity: Int, overscroll: Float)
    }

    open class SimpleOnPageChangeListener : android.support.v4.view.ViewPager.SimpleOnPageChangeListener()

    /**
     * PublishSubject keeps no values, so a subscriber sees only later positions; pageSelections
     * covers this by starting with currentItem.
     */
    private val selections = PublishSubject.create<Int>()
    private var onOverscrollListener: OnOverscrollListener? = null
    /**
     * Where the current gesture went down; each move is measured from here, not from the previous
     * move.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * The support ViewPager selects nothing when a changed data set keeps the current position, so
     * the position is sent again: page 0 is only known once the adapter has its pages.
     */
    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            selections.onNext(currentItem)
        }
    }

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selections.onNext(position)
            }
        })
    }

    /**
     * Emits the current position on subscribe, then every selected position.
     */
    fun pageSelections(): Observable<Int> = Observable.defer { selections.startWith(currentItem) }

    fun setOnOverscrollListener(listener: OnOverscrollListener?) {
        onOverscrollListener = listener
    }

    override fun setAdapter(adapter: android.support.v4.view.PagerAdapter?) {
        // The old adapter's observer is removed first, so an adapter that has been swapped out
        // stops sending positions.
        this.adapter?.unregisterDataSetObserver(dataSetObserver)
        super.setAdapter(adapter)
        adapter?.registerDataSetObserver(dataSetObserver)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.x
                touchStartY = ev.y
            }
            MotionEvent.ACTION_MOVE -> onOverscrollListener?.let { listener ->
                val count = adapter?.count ?: 0
                val dx = ev.x - touchStartX
                // Only mostly horizontal pulls count; a vertical scroll of a page is no overscroll.
                if (count > 0 && Math.abs(dx) > Math.abs(ev.y - touchStartY)) {
                    // Converts pixels to dp: a 90-pixel pull on a density-3 screen reports 30.
                    val distance = Math.abs(dx) / resources.displayMetrics.density
                    // dx > 0 is a finger moving right, which pulls past the first page; dx < 0
                    // pulls past the last. With a single page both ends are page 0, so a pull in
                    // either direction is reported.
                    if (dx > 0 && currentItem == 0) {
                        listener.onOverscroll(Gravity.START, distance)
                    } else if (dx < 0 && currentItem == count - 1) {
                        listener.onOverscroll(Gravity.END, distance)
                    }
                }
            }
        }
        // The touch always goes on to the normal ViewPager handling; the overscroll is only
        // observed.
        return super.dispatchTouchEvent(ev)
    }

    override fun onSaveInstanceState(): Parcelable? =
            SavedState(super.onSaveInstanceState()!!, currentItem)

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            // The parent gets back exactly the state it saved; the saved position is not applied
            // here.
            super.onRestoreInstanceState(state.superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Wraps the support ViewPager's state, whose position is not readable outside its package.
     */
    class SavedState : AbsSavedState {
        val position: Int

        constructor(superState: Parcelable, position: Int) : super(superState) {
            this.position = position
        }

        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            // Read after the parent's fields, because writeToParcel writes it after them.
            position = source.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(position)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader?) = SavedState(source, loader)

                override fun createFromParcel(source: Parcel) = SavedState(source, null)

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
