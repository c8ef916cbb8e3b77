/*
 * Turns a user's retweets in the timeline on or off for an account in the background. start packs
 * the ids and flag into an intent, and onHandleIntent resolves the account and calls the client.
 */
package it.tallarel.android.fenix2.user

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp

class NoRetweetsService : IntentService("NoRetweetsService") {

    companion object {

        fun start(context: Context, accountId: Long, userId: Long, disableRetweets: Boolean) {
            val i = Intent(context, NoRetweetsService::class.java)
            i.putExtra("accountId", accountId)
            i.putExtra("userId", userId)
            i.putExtra("disableRetweets", disableRetweets)
            context.startService(i)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val accountId = intent?.getLongExtra("accountId", -1L) ?: -1L
        val userId = intent?.getLongExtra("userId", -1L) ?: -1L
        val disableRetweets = intent?.getBooleanExtra("disableRetweets", false) ?: false

        // Missing extras default to -1 and are skipped, as is an account id unknown to the store.
        if (accountId >= 0 && userId >= 0) {
            val account = FenixApp.database.accountStore.get(accountId)
            account?.let {
                // Passes the inverse of the flag; disableRetweets true becomes false, meaning
                // retweets off.
                FenixApp.api.twitterClient(account)
                        .toggleUserRetweets(userId, !disableRetweets)
            }
        }
    }
}
