/*
 * Lets code that holds pages scroll any of them to the top without knowing its type.
 */
package it.tallarel.android.fenix2.widget

/**
 * A page that can go back to its first item, e.g. when its tab is selected again.
 */
interface Scrollable {
    fun scrollToTop()
}
