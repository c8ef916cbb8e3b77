/*
 * Replaces the account's stored saved searches with the list fetched from Twitter. A
 * TwitterException is logged and leaves the stored searches as they were, and otherwise the delete
 * and the add run in one transaction.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.SavedSearches
import timber.log.Timber
import twitter4j.TwitterException

class SavedSearchUpdater(
    private val client: TwitterClient,
    private val savedSearches: SavedSearches) {


  fun update() {
    // Get saved searches from Twitter
    val updatedSearches = try {
      client.getSavedSearches()
    } catch (twitterError: TwitterException) {
      Timber.e(twitterError, "Cannot update saved searches")
      null
    }

    // Persist given its not null
    if (updatedSearches != null) {
      savedSearches.newTransaction().use { transaction ->
        savedSearches.deleteAll(client.account.id)
        savedSearches.add(updatedSearches)
        transaction.markSuccessful()
      }
    }
  }
}
