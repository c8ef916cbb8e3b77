/*
 * A ViewPager that offers every touch event to its PeekLayout before using it for paging.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import it.tallarel.android.fenix2.peek.PeekLayout

class UserProfilePager(
  context: Context?,
  attrs: AttributeSet?
): ViewPager(context, attrs) {
  val peekLayout = PeekLayout(getContext())

  /**
   * The || short-circuits, so once peekLayout takes the event, paging never sees it.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent) =
    peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)

  override fun onTouchEvent(ev: MotionEvent) =
    peekLayout.onTouchEvent(ev) || super.onTouchEvent(ev)
}
