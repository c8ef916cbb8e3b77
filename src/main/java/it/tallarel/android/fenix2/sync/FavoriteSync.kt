/*
 * Runs the favorite users updater for each stored account, or for one given account, and posts a
 * favorites notification when it returns a non-null result.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import timber.log.Timber

class FavoriteSync {
  private val favorites = FenixApp.database.favoriteUsers
  private val usersStore = FenixApp.database.userStore
  private val accountsStore = FenixApp.database.accountStore
  private val filters = FenixApp.database.filters
  private val notifications = FenixApp.notifications

  fun sync() {
    accountsStore.getImmediate()?.forEach {
      sync(it)
    }
  }

  fun sync(account: Account) {
    Timber.d("Sync account favorites $account")
    val client = FenixApp.api.twitterClient(account)
    FavoriteUsersUpdater(client, favorites, usersStore, filters).update().let { newTweets ->
      newTweets.result?.let {
        // Rate-limit and Twitter errors return a null result, so they never notify.
        notifications.newFavoriteTweets(account)
      }
    }
  }
}
