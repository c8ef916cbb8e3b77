/*
 * Runs a block only on API 24 (Nougat) or newer.
 */
package it.tallarel.android.utils.platform

import android.os.Build

inline fun minApi24(block: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) block()
}
