package it.tallarel.android.fenix2.util

import android.view.View
import android.view.ViewTreeObserver

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.visible(isVisible: Boolean) {
    this.visibility = if (isVisible) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.isVisible() = visibility == View.VISIBLE

fun View.isNotVisible() = visibility != View.VISIBLE

/**
 * Runs f once, just before the next draw, then removes itself. Returning true lets that frame
 * draw.
 */
inline fun View.oncePreDraw(crossinline f: (View) -> Unit) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            f(this@oncePreDraw)
            return true
        }
    })
}

fun View.fadeIn() {
    visibility = View.VISIBLE
    // Alpha is reset in the pre-draw pass, so the view does not draw at full opacity before the
    // fade starts.
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            alpha = 0.0f
            animate()
                .alpha(1.0f)
            return true
        }
    })
}
