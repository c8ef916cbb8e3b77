/*
 * Pulls the account's retweeted tweets from Twitter and stores each one as an activity, along with
 * the user who retweeted it. update() returns a Result with either Unit or an error instead of
 * throwing for Twitter or rate-limit failures. A shared per-account sync status records the last
 * successful sync.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds

import timber.log.Timber

import twitter4j.TwitterException

class ActivityUpdater(private val twitterClient: TwitterClient,
                      private val activities: Activities,
                      private val usersStore: UsersStore) : Updater<Unit>() {

    private val account: Account = twitterClient.account
    private val accountSyncStatus = FenixApp.syncStatus.status(account)

    override fun update(): Result<Unit> = if (canSync()) {
        try {
            // Only TwitterException is caught. Any other exception thrown here propagates to the
            // caller.
            twitterClient.retweetsOfMe().let { statuses ->

                activities.newTransaction().use { t ->
                    statuses.forEach { status ->
                        usersStore.add(account.id, User.from(status.user))
                        // Each retweeting user is stored before that retweet's activity row.
                        activities.insertRetweet(account, status.createdAt, status.user.id, status.retweetedStatus)
                    }
                    // markSuccessful is reached only after every status has been inserted, inside
                    // a single transaction.
                    t.markSuccessful()
                }
            }
            // The timestamp is set only on success, so a failed call does not start the 30-second
            // wait.
            accountSyncStatus.lastActivitySync = now()
            Result(Unit)
        } catch(e: TwitterException) {
            Timber.e(e, "Cannot sync account activity")
            Result(error = Updater.Error.TwitterError(e))
        }
    } else {
        Timber.d("Rate limiting activity update")
        Result<Unit>(error = Updater.Error.RateLimit())
    }

    // At most one sync every 30 seconds
    private fun canSync(): Boolean {
        val lastSync  = accountSyncStatus.lastActivitySync
        // The comparison is strict. With a last sync at 10:00:00, a call at 10:00:20 or exactly
        // 10:00:30 is rate limited, and one at 10:00:31 may sync.
        return lastSync == null || lastSync.plusSeconds(30) < now()
    }
}
