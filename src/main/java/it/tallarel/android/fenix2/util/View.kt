/*
 * Extension helpers for view visibility, one-shot pre-draw callbacks, fade-in, margin-inclusive
 * sizes, manual layout and hiding the soft keyboard. Every one of these has a top-level function
 * or property with its own JVM name, so Java code can call it statically. The margin helpers and
 * layoutView share a private cast of layoutParams, so all of them require margin-aware layout
 * params.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

fun View.visible() {
    this.visibility = View.VISIBLE
}

/**
 * A false argument hides the view with GONE, which frees its layout space, not with INVISIBLE.
 */
fun View.visible(isVisible: Boolean) {
    this.visibility = if (isVisible) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

@JvmName("visibleWith") fun visible(view: View) = view.visible()

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

@JvmName("goneWith") fun gone(view: View) = view.gone()

fun View.isVisible() = visibility == View.VISIBLE

fun View.isNotVisible() = visibility != View.VISIBLE

/**
 * The getter is renamed so it does not clash on the JVM with the isVisible() extension function.
 */
@get:JvmName("isVisibleProperty") val View.isVisible get() = isVisible()

@JvmName("isVisibleWith") fun isVisible(view: View) = view.isVisible()

@get:JvmName("isNotVisibleProperty") val View.isNotVisible get() = isNotVisible()

@JvmName("isNotVisibleWith") fun isNotVisible(view: View) = view.isNotVisible()

/**
 * The listener removes itself before calling f, so f runs on the first pre-draw only. Returning
 * true lets that frame draw.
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

/**
 * The alpha is reset inside the first pre-draw, after the view has been laid out, so the animation
 * from 0 to 1 starts on a measured view. The listener removes itself first, so the fade plays once
 * per call.
 */
fun View.fadeIn() {
    visibility = View.VISIBLE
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

/**
 * The cast throws if the view's layoutParams are not MarginLayoutParams, and every margin-based
 * helper below relies on it.
 */
private val View.margins get() = layoutParams as ViewGroup.MarginLayoutParams

/**
 * For example, a width of 100 with left and right margins of 8 each gives 116.
 */
fun View.getWidthWithMargins() = width + margins.leftMargin + margins.rightMargin

fun View.getHeightWithMargins() = height + margins.topMargin + margins.bottomMargin

fun View.getMeasuredWidthWithMargins() = measuredWidth + margins.leftMargin + margins.rightMargin

fun View.getMeasuredHeightWithMargins() = measuredHeight + margins.topMargin + margins.bottomMargin

@get:JvmName("widthWithMarginsProperty") val View.widthWithMargins get() = getWidthWithMargins()

@get:JvmName("heightWithMarginsProperty") val View.heightWithMargins get() = getHeightWithMargins()

@get:JvmName("measuredWidthWithMarginsProperty") val View.measuredWidthWithMargins get() = getMeasuredWidthWithMargins()

@get:JvmName("measuredHeightWithMarginsProperty") val View.measuredHeightWithMargins get() = getMeasuredHeightWithMargins()

/**
 * Lays out view with its top-left margin corner at (left, top).
 */
fun layoutView(view: View, left: Int, top: Int, width: Int, height: Int) {
    // The width and height exclude the margins. For example, a left of 10 with a leftMargin of 4
    // places the view's left edge at 14, with its right edge at 14 + width.
    val l = left + view.margins.leftMargin
    val t = top + view.margins.topMargin
    view.layout(l, t, l + width, t + height)
}

@JvmName("layoutViewOf") fun View.layoutView(left: Int, top: Int, width: Int, height: Int) = layoutView(this, left, top, width, height)

/**
 * The window token is taken from this view, so the view must be attached for the keyboard to be
 * dismissed.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

@JvmName("hideKeyboardWith") fun hideKeyboard(view: View) = view.hideKeyboard()
