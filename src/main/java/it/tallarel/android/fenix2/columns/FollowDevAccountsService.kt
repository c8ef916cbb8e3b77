/*
 * Runs on the IntentService worker thread and asks the Twitter client to follow one fixed user id;
 * a TwitterException is only logged, never rethrown.
 */
package it.tallarel.android.fenix2.columns

import android.app.IntentService
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp

import timber.log.Timber

import twitter4j.TwitterException

class FollowDevAccountsService : IntentService("follow-accounts") {
    override fun onHandleIntent(intent: Intent?) {
        try {
            FenixApp.api.twitterClient().updateFriendship(2326966093L, true)
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot follow dev accounts")
        }
    }
}
