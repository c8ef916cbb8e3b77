/*
 * Draws a thin horizontal divider across the bottom of each visible row of a RecyclerView, inset
 * from the left by the first keyline. `onDrawOver` collects one segment per child into a flat
 * array and draws them all in one call with a stroke paint set up at construction.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

class UserDividerDecoration(context: Context)
    : RecyclerView.ItemDecoration() {

    private val paint: Paint = Paint()
    private val height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
    private val dividerColor = getColor(context, R.attr.divider_background)
    private val startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)

    init {
        paint.color = dividerColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = height.toFloat()
    }

    override fun onDrawOver(canvas: Canvas?, parent: RecyclerView, state: RecyclerView.State?) {
        // With fewer than two rows nothing is drawn, so a lone row never shows a divider.
        if (parent.childCount < 2) return
        val lines = FloatArray(parent.childCount * 4)
        val layoutManager = parent.layoutManager
        for (i in 0..parent.childCount - 1) {
            val child = parent.getChildAt(i)
            lines[i * 4] = (layoutManager.getDecoratedLeft(child) + startInset).toFloat()
            // Adding translationY keeps each line with its row while it animates; both y values
            // match, so the segment is horizontal, height pixels above the decorated bottom.
            lines[i * 4 + 1] = (layoutManager.getDecoratedBottom(child) +
                    child.translationY.toInt() - height).toFloat()
            lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()
            lines[i * 4 + 3] = (layoutManager.getDecoratedBottom(child) +
                    child.translationY.toInt() - height).toFloat()
        }
        canvas?.drawLines(lines, paint)
    }
}
