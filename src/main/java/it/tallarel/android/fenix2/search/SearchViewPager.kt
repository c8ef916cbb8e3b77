/*
 * Lets a PeekLayout claim touch events before normal paging. Each touch handler asks the peek
 * layout first and falls back to the ViewPager only when it declines, and peek actions go to a
 * listener supplied by the caller.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekLayout

/**
 * Special [ViewPager] that is able to handle [PeekLayout] events.
 */
class SearchViewPager(context: Context?, attrs: AttributeSet?) : ViewPager(context, attrs) {

  val peekLayout = PeekLayout(this.context)

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    // When the peek layout intercepts, super is never called, so paging does not see the gesture.
    return peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    return peekLayout.onTouchEvent(ev) || super.onTouchEvent(ev)
  }

  fun setOnPeekAction(listener: (PeekAction) -> Unit) {
    peekLayout.onPeekAction = listener
  }

}
