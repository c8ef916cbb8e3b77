/*
 * Extension helpers that read or set a BottomSheetBehavior's state: an expanded check, collapse,
 * expand and toggle.
 */
package it.tallarel.android.utils.extension

import android.support.design.widget.BottomSheetBehavior
import android.view.View

fun <T: View> BottomSheetBehavior<T>.isExpanded() = state == BottomSheetBehavior.STATE_EXPANDED

fun <T: View> BottomSheetBehavior<T>.collapse() {
    state = BottomSheetBehavior.STATE_COLLAPSED
}

fun <T: View> BottomSheetBehavior<T>.expand() {
    state = BottomSheetBehavior.STATE_EXPANDED
}

fun <T: View> BottomSheetBehavior<T>.toggle() {
    // Only a collapsed sheet expands; any other state, such as hidden or settling, collapses.
    state = when (state) {
        BottomSheetBehavior.STATE_COLLAPSED -> BottomSheetBehavior.STATE_EXPANDED
        else -> BottomSheetBehavior.STATE_COLLAPSED
    }
}
