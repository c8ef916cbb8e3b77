/*
 * Spaces a two-column media grid, picking each item's column from the parity of its adapter
 * position; a null position counts as the left column. Outer edges get the full spacing dimension
 * and the two columns split it across the middle.
 */
package it.tallarel.android.fenix2.widget

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import it.tallarel.android.fenix2.R

class MediaGridDecorator(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.resources.getDimension(R.dimen.media_grid_spacing).toInt()

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        val position = parent?.getChildAdapterPosition(view)
        val column = when (position) {
            null -> 0
            else -> position % 2
        }
        // With spacing 16, a left item gets 16 and 8 and a right item 8 and 16, so the middle gap
        // is 8+8=16, the same as the outer edges.
        if (column == 0) {
            outRect?.left = spacing
            outRect?.right = spacing / 2
        } else {
            outRect?.left = spacing / 2
            outRect?.right = spacing
        }
        outRect?.top = spacing
    }
}
