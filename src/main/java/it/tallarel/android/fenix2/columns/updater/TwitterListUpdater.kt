/*
 * Replaces the account's stored lists with those fetched from Twitter, deleting and adding in one
 * transaction. A TwitterException is only logged, and the stored lists are kept.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.TwitterLists
import timber.log.Timber
import twitter4j.TwitterException

class TwitterListUpdater(
    private val client: TwitterClient,
    private val lists: TwitterLists) {

  fun update() {
    val updatedLists = try {
      client.getLists()
    } catch (twitterError: TwitterException) {
      Timber.e(twitterError, "Cannot update account lists")
      null
    }

    if (updatedLists != null) {
      lists.newTransaction().use { transaction ->
        lists.deleteAll(client.account.id)
        lists.add(updatedLists)
        transaction.markSuccessful()
      }
    }
  }
}
