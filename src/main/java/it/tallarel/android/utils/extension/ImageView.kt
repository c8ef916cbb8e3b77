/*
 * Tints an ImageView with SRC_IN, which keeps the image's alpha shape but replaces its colors.
 */
package it.tallarel.android.utils.extension

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView

fun ImageView.tint(color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun ImageView.clearTint() = clearColorFilter()
