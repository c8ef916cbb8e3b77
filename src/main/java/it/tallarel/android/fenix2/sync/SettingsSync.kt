/*
 * Refreshes each stored account in turn: first its profile, then friends and followers, then
 * blocked and no-retweet users. Each step logs its own TwitterException and moves on, so one
 * failing call does not skip the rest.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import timber.log.Timber
import twitter4j.TwitterException

class SettingsSync {

    private val usersStore = FenixApp.database.userStore
    private val accountsStore = FenixApp.database.accountStore

    fun sync() {
        accountsStore.getImmediate()?.forEach {
            sync(it)
        }
    }

    fun sync(account: Account) {
        Timber.d("Sync account settings $account")
        val client = FenixApp.api.twitterClient(account)

        Timber.d("Update account info $account")
        try {
            // The rebuilt account keeps the stored token pair. It shadows the parameter only
            // inside this try, so later steps use the original account's id.
            val account = Account.from(account.accessToken, account.accessTokenSecret, client.accountInfo())
            accountsStore.update(account)
        } catch (twitterError: TwitterException) {
            Timber.e(twitterError, "Cannot sync account info")
        }

        Timber.d("Sync friends $account")
        // FriendsUpdater catches its own TwitterExceptions.
        FriendsUpdater(client, FenixApp.database.userStore).update()

        try {
            usersStore.setBlockedUsers(account.id, client.getBlockedUsers())
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot download blocked users")
        }
        try {
            usersStore.setDisabledRetweetUsers(account.id, client.getNoRetweetsUsers())
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot download no retweets users")
        }
    }

}
