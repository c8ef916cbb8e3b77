/*
 * Runs a block or unblock of a user for an account on the service's worker thread. `start` packs
 * the ids and flag into an intent, and `onHandleIntent` reads them back, calls the account's
 * Twitter client and, when blocking, deletes that user's stored tweets for the account.
 */
package it.tallarel.android.fenix2.user

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp

class UserBlockService : IntentService("UserBlockService") {

    override fun onHandleIntent(intent: Intent?) {
        // Missing extras fall back to -1, which the check below treats as invalid, so nothing is
        // done.
        val accountId = intent?.getLongExtra("accountId", -1) ?: -1
        val userId = intent?.getLongExtra("userId", -1) ?: -1
        val block = intent?.getBooleanExtra("block", false) ?: false
        if (accountId >= 0 && userId >= 0) {
            FenixApp.database.accountStore.get(accountId)?.let {
                FenixApp.api.twitterClient(it).toggleBlock(userId, block)
            }
            if (block) {
                FenixApp.database.tweetStore.deleteUserTweets(accountId, userId)
            }
        }
    }

    companion object {
        fun start(context: Context, accountId: Long, userId: Long, block: Boolean) {
            val i = Intent(context, UserBlockService::class.java)
            i.putExtra("accountId", accountId)
            i.putExtra("userId", userId)
            i.putExtra("block", block)
            context.startService(i)
        }
    }
}
