/*
 * Base for per-account stream listeners: it receives twitter4j user-stream and connection
 * life-cycle callbacks, gives connect, disconnect and cleanup empty defaults, and shares the
 * account, users store and notifications with subclasses, which override shutdown to release their
 * own resources.
 */
package it.tallarel.android.fenix2.streaming

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.notifications.Notifications

import timber.log.Timber

import twitter4j.ConnectionLifeCycleListener
import twitter4j.Status
import twitter4j.UserStreamAdapter

abstract class Stream(
        protected val account: Account,
        protected val usersStore: UsersStore,
        protected val notifications: Notifications
) : UserStreamAdapter(), ConnectionLifeCycleListener {

    open fun shutdown() {}

    override fun onConnect() {

    }

    override fun onDisconnect() {

    }

    override fun onCleanUp() {

    }

    /**
     * True when the author, the original author of a retweet or the author of a quoted status is
     * blocked for this account. The checks run in that order, and the first match logs and
     * returns. The quoted check is skipped when there is no quoted status or user.
     */
    protected fun isBlocked(status: Status) =
            when {
                usersStore.isBlocked(account.id,status.user.id) -> {
                    Timber.d("Discarding mention of a blocked user => ${status.id}")
                    true
                }

                status.isRetweet && usersStore.isBlocked(account.id,status.retweetedStatus.user.id) -> {
                    Timber.d("Discarding retweeted tweet ${status.id} of a blocked user")
                    true
                }

                status.quotedStatus?.user != null && usersStore.isBlocked(account.id,status.quotedStatus.user.id) -> {
                    Timber.d("Discarding quoted tweet ${status.id} of a blocked user")
                    true
                }

                else -> false
            }

}
