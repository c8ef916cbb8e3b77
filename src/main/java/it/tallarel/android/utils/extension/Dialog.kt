/*
 * Chainable argument setter for DialogFragment that creates the arguments Bundle on first use.
 */
package it.tallarel.android.utils.extension

import android.os.Bundle
import android.support.v4.app.DialogFragment

fun DialogFragment.putInt(key: String, value: Int): DialogFragment {
    (arguments ?: Bundle().apply { arguments = this }).putInt(key, value)
    return this
}
