/*
 * Draws horizontal divider lines over a RecyclerView's tweet rows. The companion factory picks a
 * subclass from the tweet layout setting. The base class sets up a stroke paint whose width equals
 * the divider height. Each subclass builds one flat array with four floats per child (startX,
 * startY, endX, endY) and draws it in a single drawLines call. The subclasses differ only in where
 * a line starts and in whether some rows are skipped.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.util.getColor

abstract class TweetDividerDecoration private constructor(context: Context) : RecyclerView.ItemDecoration() {

    protected val paint = Paint()
    /**
     * This height is both the stroke width and the upward offset from each row's bottom edge.
     */
    protected val height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
    private val dividerColor = getColor(context, R.attr.divider_background)

    init {
        paint.color = dividerColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = height.toFloat()
    }

    private class RegularDivider(context: Context) : TweetDividerDecoration(context) {
        private val startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            val childCount = parent.childCount
            // With fewer than two children visible, nothing is drawn.
            if (childCount < 2) return

            val lm = parent.layoutManager
            // Child i fills indices i*4 to i*4+3. For example, child 1 fills indices 4 to 7.
            val lines = FloatArray(childCount * 4)

            for (i in 0..parent.childCount - 1) {
                val childAt = parent.getChildAt(i)

                // The line starts at the keyline inset instead of the row's left edge, so it lines
                // up with the content indented past the avatar.
                lines[i * 4] = (lm.getDecoratedLeft(childAt) + startInset).toFloat()
                lines[i * 4 + 2] = lm.getDecoratedRight(childAt).toFloat()

                // Adding translationY keeps the line attached to a row while it animates. For
                // example, a bottom of 300, a translation of 0 and a height of 2 give y = 298 for
                // both ends.
                val y = lm.getDecoratedBottom(childAt) + childAt.translationY.toInt() - height
                lines[i * 4 + 1] = y.toFloat()
                lines[i * 4 + 3] = y.toFloat()
            }

            canvas.drawLines(lines, paint)
        }
    }

    private class CompactDivider(context: Context) : TweetDividerDecoration(context) {
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            val childCount = parent.childCount
            if (childCount < 2) return

            val lm = parent.layoutManager
            val lines = FloatArray(childCount * 4)

            for (i in 0..parent.childCount - 1) {
                val childAt = parent.getChildAt(i)

                // The compact layout runs the line across the whole decorated width, with no
                // inset.
                lines[i * 4] = lm.getDecoratedLeft(childAt).toFloat()
                lines[i * 4 + 2] = lm.getDecoratedRight(childAt).toFloat()

                val y = lm.getDecoratedBottom(childAt) + childAt.translationY.toInt() - height
                lines[i * 4 + 1] = y.toFloat()
                lines[i * 4 + 3] = y.toFloat()
            }

            canvas.drawLines(lines, paint)
        }
    }

    private class WideDivider(context: Context) : TweetDividerDecoration(context) {
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            val childCount = parent.childCount
            if (childCount < 2) return

            val lm = parent.layoutManager
            val lines = FloatArray(childCount * 4)

            for (i in 0..parent.childCount - 1) {
                val childAt = parent.getChildAt(i)

                val vh = parent.getChildViewHolder(parent.getChildAt(i))
                // The cast assumes every row in the wide layout is a TweetView.
                val view = vh.itemView as TweetView
                // tweets showing media get no divider
                if (view.isMediaViewVisible()) continue

                lines[i * 4] = lm.getDecoratedLeft(childAt).toFloat()
                lines[i * 4 + 2] = lm.getDecoratedRight(childAt).toFloat()

                val y = lm.getDecoratedBottom(childAt) + childAt.translationY.toInt() - height
                lines[i * 4 + 1] = y.toFloat()
                lines[i * 4 + 3] = y.toFloat()
            }

            canvas.drawLines(lines, paint)
        }
    }

    companion object {
        fun divider(context: Context): TweetDividerDecoration {
            // The `when` covers every layout setting, so each value maps to exactly one divider
            // style.
            return when (FenixApp.settings.tweetLayout) {
                TweetLayoutSetting.REGULAR -> RegularDivider(context)
                TweetLayoutSetting.WIDE -> WideDivider(context)
                TweetLayoutSetting.COMPACT -> CompactDivider(context)
            }
        }
    }

}
