/*
 * Draws a horizontal divider along the bottom of each visible RecyclerView row, painted over the
 * items. The constructor reads the divider height, theme colour and keyline inset once and sets up
 * a stroke Paint whose width equals that height. On each pass onDrawOver fills one float array
 * with an x0, y0, x1, y1 group per child and draws every line in a single call.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.activity.InteractionViewHolder
import it.tallarel.android.fenix2.util.getColor as getThemeColor

class ActivityDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    private val height: Int
    private val dividerColor: Int
    private val startInset: Int

    init {
        height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
        dividerColor = context.getThemeColor(R.attr.divider_background)
        startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)
        paint.apply {
            color = dividerColor
            style = Paint.Style.STROKE
            strokeWidth = height.toFloat()
        }
    }

    override fun onDrawOver(canvas: Canvas?, parent: RecyclerView, state: RecyclerView.State?) {
        val childCount = parent.childCount
        // With fewer than two children nothing is drawn.
        if (childCount < 2) return
        val layoutManager = parent.layoutManager
        // Four floats per child, so three children need twelve slots.
        val lines = FloatArray(childCount * 4)
        // The first child alone decides the inset for every row, and its holder is expected to be
        // an InteractionViewHolder.
        val viewHolder = parent.getChildViewHolder(parent.getChildAt(0)) as InteractionViewHolder
        val wideLayout = viewHolder.hasWideContent()
        // Wide rows draw their divider across the full width, others start at the first keyline
        val inset = if (wideLayout) 0 else startInset
        for (i in 0..parent.childCount - 1) {
            val child = parent.getChildAt(i)
            lines[i * 4] = (layoutManager.getDecoratedLeft(child) + inset).toFloat()
            lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()

            // Adding translationY lets the line follow rows while they animate; for example,
            // bottom 200, translation 0 and height 2 give y = 198, inside the row.
            val y = layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height
            lines[i * 4 + 1] = y.toFloat()
            lines[i * 4 + 3] = y.toFloat()
        }
        // A null canvas draws nothing.
        canvas?.drawLines(lines, paint)
    }
}
