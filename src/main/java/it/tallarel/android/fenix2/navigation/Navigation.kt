package it.tallarel.android.fenix2.navigation

import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.TwitterList

/**
 * What the drawer lists for the current account: its columns in order, each with its unread
 * count, its Twitter lists and its saved searches.
 */
data class Navigation(val columns: List<Pair<Column, Int>>,
                      val twitterLists: List<TwitterList>,
                      val savedSearches: List<SavedSearch>)
