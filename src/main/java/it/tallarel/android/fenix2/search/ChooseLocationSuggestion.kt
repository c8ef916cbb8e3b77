/*
 * Suggestion row that carries only a callback for choosing a location, which Group wires to its
 * own button layout.
 */
package it.tallarel.android.fenix2.search

class ChooseLocationSuggestion(val onChooseLocation: () -> Unit) : Suggestion {
    override val label: String
        get() = ""
    override val icon: Int
        get() = -1
    override val onSecondaryAction: Nothing? = null

    override fun onClick() {

    }
}
