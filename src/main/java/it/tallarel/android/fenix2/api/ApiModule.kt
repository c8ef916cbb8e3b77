package it.tallarel.android.fenix2.api

import android.content.Context
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.settings.Settings

/**
 * Each call creates a new TwitterClient with the stored Twitter key, using either the given
 * account or the settings' current account.
 */
class ApiModule(private val context: Context, private val settings: Settings) {

    fun twitterClient(account: Account) = TwitterClient(account, settings.twitterKey)

    fun twitterClient() = TwitterClient(settings.currentAccount, settings.twitterKey)
}
