/*
 * Shows a modal list popup anchored to a view and sized to its widest row rather than to the
 * anchor. setAdapter keeps the adapter so that computeContentWidth can measure every row before
 * each show; setAdapter must therefore run before show, or the lateinit field is unset. The width
 * is clamped to the screen width minus background padding and kept at least as wide as the
 * anchor's inner width. It is then offset to line up with the anchor's padding in LTR and RTL. On
 * the first show a global layout listener re-measures and reshows the popup, or dismisses it once
 * the anchor is off screen; dismissing removes that listener.
 */
package it.tallarel.android.fenix2.columns

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.support.v7.widget.ViewUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.PopupWindow

import it.tallarel.android.fenix2.R

class SwitchAccountPopup @JvmOverloads constructor(private val context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : ListPopupWindow(context, attrs, defStyleAttr) {

    /**
     * Scratch rect for the background padding; both measuring methods overwrite it.
     */
    private val tmpRect: Rect = Rect()
    private val visibleRect: Rect = Rect()
    private lateinit var listAdapter: ListAdapter

    init {
        isModal = true
        setBackgroundDrawable(context.getDrawable(R.drawable.background_quick_account_switch))
    }

    override fun setAdapter(adapter: ListAdapter) {
        listAdapter = adapter
        super.setAdapter(adapter)
    }

    private fun computeContentWidth() {
        var hOffset = 0

        val background = background
        if (background != null) {
            background.getPadding(tmpRect)
            // The offset starts at the background padding on the leading side: plus the right
            // padding in RTL, minus the left padding in LTR.
            hOffset = if (ViewUtils.isLayoutRtl(anchorView)) tmpRect.right else -tmpRect.left
        } else {
            tmpRect.right = 0
            tmpRect.left = 0
        }

        val spinnerPaddingLeft = anchorView.paddingLeft
        val spinnerPaddingRight = anchorView.paddingRight
        val spinnerWidth = anchorView.width

        var contentWidth = compatMeasureContentWidth(listAdapter, background)
        val contentWidthLimit = context.resources.displayMetrics.widthPixels - tmpRect.left - tmpRect.right
        if (contentWidth > contentWidthLimit)
            contentWidth = contentWidthLimit

        // Example: an anchor 300 wide with 16 padding on each side and rows measuring 200 gives
        // max(200, 268) = 268.
        setContentWidth(Math.max(contentWidth, spinnerWidth - spinnerPaddingLeft - spinnerPaddingRight))

        if (ViewUtils.isLayoutRtl(anchorView))
            // In RTL the popup's right edge is aligned with the anchor's inner right edge; width
            // here is the popup width just set.
            hOffset += spinnerWidth - spinnerPaddingRight - width
        else
            hOffset += spinnerPaddingLeft

        horizontalOffset = hOffset
    }

    private fun compatMeasureContentWidth(adapter: ListAdapter, background: Drawable?): Int {
        var width = 0
        var itemView: View? = null
        var itemType = 0
        // UNSPECIFIED lets each row report its natural size, and the anchor's measured size is
        // only a hint.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(anchorView.measuredWidth, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(anchorView.measuredHeight, View.MeasureSpec.UNSPECIFIED)
        val count = adapter.count
        for (i in 0..count - 1) {
            val positionType = adapter.getItemViewType(i)
            // A view is reused only for rows of the same view type, the same way list recycling
            // works.
            if (positionType != itemType) {
                itemType = positionType
                itemView = null
            }
            itemView = adapter.getView(i, itemView, null)!!
            if (itemView.layoutParams == null) {
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            itemView.measure(widthMeasureSpec, heightMeasureSpec)
            width = Math.max(width, itemView.measuredWidth)
        }

        // Add background padding to measured width
        if (background != null) {
            background.getPadding(tmpRect)
            width += tmpRect.left + tmpRect.right
        }

        return width
    }

    override fun show() {
        val wasShowing = isShowing
        computeContentWidth()

        inputMethodMode = ListPopupWindow.INPUT_METHOD_NOT_NEEDED

        super.show()

        val listView = listView!!

        listView.choiceMode = ListView.CHOICE_MODE_NONE

        // Only the first show registers the layout listener, so calling show again while the popup
        // is open adds no duplicate.
        if (!wasShowing) {
            val vto = anchorView.viewTreeObserver
            if (vto != null) {
                val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (!isVisibleToUser(anchorView)) {
                            dismiss()
                        } else {
                            computeContentWidth()
                            // Calls the base show directly so that this layout callback does not
                            // register another listener.
                            super@SwitchAccountPopup.show()
                        }
                    }
                }
                vto.addOnGlobalLayoutListener(layoutListener)
                setOnDismissListener(object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        val vto = anchorView.viewTreeObserver
                        if (vto != null) {
                            vto.removeOnGlobalLayoutListener(layoutListener)
                        }
                    }
                })
            }
        }
    }

    /**
     * Counts as visible only when attached to a window and at least partly on screen according to
     * getGlobalVisibleRect.
     */
    internal fun isVisibleToUser(view: View): Boolean {
        return ViewCompat.isAttachedToWindow(view) && view.getGlobalVisibleRect(visibleRect)
    }

}
