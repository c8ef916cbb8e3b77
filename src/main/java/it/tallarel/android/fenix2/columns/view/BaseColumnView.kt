package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.os.Parcelable
import android.widget.ViewAnimator
import it.tallarel.android.fenix2.data.model.Column
import rx.Observable

/**
 * Abstract ViewAnimator base for a column screen, declaring hooks for state save and restore,
 * scrolling to the top, the loading indicator, the bound column and the unread count.
 */
abstract class BaseColumnView(context: Context) : ViewAnimator(context) {
  abstract fun saveState(): Parcelable?
  abstract fun restoreState(state: Parcelable?)
  abstract fun goToTop()
  abstract fun getColumn(): Column?
  abstract fun setLoading(loading: Boolean)
  abstract fun unreadCount(): Observable<Int>?
}
