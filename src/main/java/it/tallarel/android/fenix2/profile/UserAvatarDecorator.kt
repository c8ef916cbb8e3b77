/*
 * Adds a fixed 8dp gap to the right of every RecyclerView item.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import it.tallarel.android.utils.extension.dpToPixel

class UserAvatarDecorator(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The dp value is converted to pixels once, when the decorator is built.
     */
    private val spacing = context.dpToPixel(8).toInt()

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        outRect?.apply { right = spacing }
    }
}
