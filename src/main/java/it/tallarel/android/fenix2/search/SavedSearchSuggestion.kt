/*
 * Wraps a SavedSearch as a suggestion: tapping it passes the query to onSelect, and the secondary
 * button hands the saved search to onDelete.
 */
package it.tallarel.android.fenix2.search

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.SavedSearch

class SavedSearchSuggestion(private val savedSearch: SavedSearch, private val onSelect: (String) -> Unit, private val onDelete: (SavedSearch) -> Unit) : Suggestion {
    override val icon: Int = R.drawable.ic_search
    override val label: String = savedSearch.query

    override val onSecondaryAction: (() -> Unit)? = { onDelete(savedSearch) }

    override fun onClick() {
        onSelect(savedSearch.query)
    }
}
