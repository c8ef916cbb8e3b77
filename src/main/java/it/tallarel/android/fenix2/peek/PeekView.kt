package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The PeekView defines the basic operations of a peek view.
 * Each type of media has its own peek view.
 */
abstract class PeekView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Set by PeekLayout during the scale-in animation and reset when it ends.
     */
    open var isAnimating = false

    /**
     * Called with the raw touch coordinates while the finger moves over the preview.
     */
    abstract fun onMove(x: Int, y: Int)

    /**
     * Called on release, before the item is hidden.
     */
    abstract fun clear(): Boolean

}
