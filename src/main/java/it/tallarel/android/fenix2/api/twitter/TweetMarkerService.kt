/*
 * Uploads an account's reading positions in the background. start puts the account into an intent;
 * onHandleIntent, on the IntentService worker thread, returns early unless reading-position sync
 * is on, loads the account's columns, sends them through the account's TweetMarker, and updates
 * the column markers in the store only after a successful upload.
 */
package it.tallarel.android.fenix2.api.twitter

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account

import timber.log.Timber

class TweetMarkerService : IntentService("TweetMarkerService") {

    companion object {
        fun start(context: Context, account: Account) {
            val i = Intent(context, TweetMarkerService::class.java)
            // The Parcelable cast selects the Parcelable overload of putExtra.
            i.putExtra("account", account as Parcelable)
            context.startService(i)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (!FenixApp.settings.syncReadingPosition || intent == null) return
        val account = intent.getParcelableExtra<Account>("account")
        if (account != null) {
            Timber.d("Uploading reading positions for $account")
            val columns = FenixApp.database.columnStore.getImmediate(account.id)
            if (columns.isNullOrEmpty()) return
            val tweetMarker = FenixApp.api.twitterClient(account).tweetMarker
            if (tweetMarker.setLastRead(columns)) {
                FenixApp.database.columnStore.updateColumnsMarker(account)
            }
        }
    }
}
