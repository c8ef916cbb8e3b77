/*
 * Custom view that draws scroll progress and the unread amount as filled bands from its top edge.
 * update converts counts into heights and invalidates the view. onDraw then paints the background,
 * scroll and unread layers in that order, so the unread band covers the scroll band.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

class ColumnScrollbar(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val backgroundPaint = Paint().apply {
        color = getColor(context, R.attr.scrollbar_background)
        style = Paint.Style.FILL
    }

    private val scrollPaint = Paint().apply {
        color = getColor(context, R.attr.scrollbar_foreground)
        style = Paint.Style.FILL
    }

    private val unreadPaint = Paint().apply {
        color = getColor(context, R.attr.colorAccent)
        style = Paint.Style.FILL
    }

    private var unreadHeight = 0f
    private var scrollHeight = 0f

    /**
     * Heights scale with the view's current height. With height 400, total 100 and scroll 25,
     * scrollHeight becomes 100. Before layout, height is 0, so both bands come out empty.
     */
    fun update(total: Int, scroll: Int, unread: Int = 0) {
        unreadHeight = height * unread.toFloat() / total.toFloat()
        scrollHeight = height * scroll.toFloat() / total.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        canvas?.drawRect(0f, 0f, width.toFloat(), scrollHeight, scrollPaint)
        canvas?.drawRect(0f, 0f, width.toFloat(), unreadHeight, unreadPaint)
    }
}
