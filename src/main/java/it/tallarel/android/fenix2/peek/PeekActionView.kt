/*
 * An image button in the peek overlay that stores a snapshot of its screen rectangle and tests
 * whether a pointer lies inside it.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView

class PeekActionView(context: Context?, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val coords = intArrayOf(-1, -1)
    val bounds: Rect = Rect()
    var label: String = ""

    /**
     * The snapshot does not follow later movement, so call this again once the view has settled.
     */
    fun updateBounds() {
        getLocationOnScreen(coords)
        bounds.left = coords[0]
        bounds.top = coords[1]
        bounds.right = bounds.left + this.width
        bounds.bottom = bounds.top + this.height
    }

    fun onMove(x: Int, y: Int) = bounds.contains(x, y)

    fun clearBounds() {
        bounds.setEmpty()
    }
}
