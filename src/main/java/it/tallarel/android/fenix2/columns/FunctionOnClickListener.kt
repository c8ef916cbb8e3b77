package it.tallarel.android.fenix2.columns

import android.view.View

/**
 * Accepts lambdas returning any value so expression-bodied handlers fit; the result is ignored.
 */
internal class FunctionOnClickListener(private val f: (view: View) -> Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        // Explicitly specify that we're discarding the return value
        @Suppress("UNUSED_VARIABLE")
        val discard = f(view)
    }
}
