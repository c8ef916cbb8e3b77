/*
 * Runs one sync pass for every stored account, or for a single given one, by building a Twitter
 * client for that account and running its updaters in a fixed order: each column, then mentions,
 * saved searches, direct messages and lists. The stores are taken from the app database when the
 * object is built and are shared by every updater it creates. A notification is posted only when
 * an updater returns a non-null result, and direct messages also need a positive count.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.columns.updater.SavedSearchUpdater
import it.tallarel.android.fenix2.columns.updater.TwitterListUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.messages.MessagesUpdater
import timber.log.Timber

class AccountsSync() {
  private val tweetsStore = FenixApp.database.tweetStore
  private val usersStore = FenixApp.database.userStore
  private val columnsStore = FenixApp.database.columnStore
  private val accountsStore = FenixApp.database.accountStore
  private val savedSearches = FenixApp.database.savedSearches
  private val filters = FenixApp.database.filters
  private val mentions = FenixApp.database.mentions
  private val messages = FenixApp.database.directMessages
  private val notifications = FenixApp.notifications

  fun sync() {
    // A null result from the store means no account is synced at all.
    val accounts = accountsStore.getImmediate()
    if (accounts != null) {
      accounts.forEach { sync(it) }
    }
  }

  fun sync(account: Account) {
    Timber.d("Sync account $account")
    val client = FenixApp.api.twitterClient(account)

    val columns = columnsStore.getImmediate(account.id)
    // A null column list skips only the column step, so mentions, searches, messages and lists are
    // still synced.
    columns?.forEach { column ->
      Timber.d("Sync column $column")
      ColumnUpdater.create(column, client, tweetsStore, usersStore, filters).let { updater ->
        val result = updater.update()
        // Any non-null result notifies for that column, whatever its value.
        result.result?.let { notifications.newColumnTweets(account, column) }
      }
    }

    Timber.d("Sync mentions $account")
    MentionsUpdater(client, mentions, usersStore, filters).update().let { result ->
      result.result?.let { newMentions ->
        notifications.newMention(account)
      }
    }

    Timber.d("Sync searches $account")
    // The saved search result is discarded, so searches never produce a notification.
    SavedSearchUpdater(client, savedSearches).update()

    Timber.d("Sync messages $account")
    MessagesUpdater(client, messages, usersStore).update().let { result ->
      result.result?.let {
        // A count of zero new messages stays silent.
        if (it > 0) {
          notifications.newMessages(account)
        }
      }
    }

    Timber.d("Sync lists $account")
    TwitterListUpdater(client, FenixApp.database.twitterLists).update()
  }
}
