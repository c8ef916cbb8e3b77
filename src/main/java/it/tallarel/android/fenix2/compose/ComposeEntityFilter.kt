/*
 * Suggests users for the text being composed: filter(constraint, cursorPosition) stores the
 * cursor, then Android's Filter runs performFiltering off the main thread and publishResults on
 * it. The term that UserExtractor finds at the cursor is searched on Twitter, or in the local user
 * store if that call throws. Matches go to onUserSuggestions, and missing or empty results call
 * onSuggestionsNotAvailable.
 */
package it.tallarel.android.fenix2.compose

import android.widget.Filter
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.User
import timber.log.Timber

class ComposeEntityFilter(
        private val onUserSuggestions: (List<User>) -> Unit,
        private val onSuggestionsNotAvailable: () -> Unit

) : Filter() {

    private val userStore = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private val userExtractor = UserExtractor()
    /**
     * The value is -1 until the two-argument filter is called, and calling the inherited
     * filter(constraint) directly extracts with whatever position was stored last.
     */
    private var currentCursorPosition = -1

    fun filter(constraint: CharSequence, cursorPosition: Int) {
        currentCursorPosition = cursorPosition
        filter(constraint)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults? {
        val extracted = userExtractor.extract(
                constraint?.toString(),
                currentCursorPosition
        )
        // A null extraction, or one that carries a listSlug, returns null, which publishResults
        // treats the same as zero matches.
        return if (extracted != null && extracted.listSlug == null) {
            val suggestions: List<User> =
                    try {
                        twitterClient.searchUsers(extracted.value, false)
                    } catch (e: Exception) {
                        Timber.e(e, "Cannot search for users on Twitter, fallback to local db")
                        userStore.suggestions(extracted.value)
                    }
            FilterResults().apply {
                values = suggestions
                count = suggestions.size
            }
        } else {
            null
        }
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        if (results == null || results.count == 0) {
            onSuggestionsNotAvailable()
        } else {
            val suggestions = results.values as List<*>
            if (suggestions[0] is User) {
                @Suppress("UNCHECKED_CAST")
                onUserSuggestions(suggestions as List<User>)
            }
        }
    }
}
