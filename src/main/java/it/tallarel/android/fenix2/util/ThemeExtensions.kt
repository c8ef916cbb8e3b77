/*
 * Resolves theme attributes against a possibly null Context, falling back to 0 when there is no
 * context.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.util.TypedValue

private fun Context?.getThemeResourceId(attr: Int): Int {
    return if (this == null) {
        0
    } else {
        val typedValue = TypedValue()
        theme.resolveAttribute(attr, typedValue, true)
        typedValue.resourceId
    }
}

fun Context?.getColor(attr: Int): Int {
    val defaultColor = 0
    val typedValue = TypedValue()

    // A null context skips both reading and recycling, so the result is the default 0.
    val array = this?.obtainStyledAttributes(typedValue.data, intArrayOf(attr))

    // Index 0 is the only attribute requested, and a missing value also yields 0.
    val color = array?.getColor(0, 0) ?: defaultColor

    array?.recycle()

    return color
}

@JvmName("getColorWith") fun getColor(context: Context?, attr: Int): Int = context.getColor(attr)
