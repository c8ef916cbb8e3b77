/*
 * Builds one Twitter stream client for the account and three listeners over it, each given the
 * stores it writes to and the notifications. start registers every listener for both stream events
 * and connection changes, and only then calls user(), so the listeners are in place before the
 * connection opens. stop returns at once: the close runs in the background, and each listener is
 * shut down without waiting for it.
 */
package it.tallarel.android.fenix2.streaming

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The user stream of one account, feeding the timeline, mentions and messages streams. Each of
 * them hears every stream event and every connect, disconnect and clean-up.
 */
class AccountStream(account: Account) {

    private val twitterStream = FenixApp.api.twitterClient(account).stream()
    private val streams: List<Stream>

    init {
        val database = FenixApp.database
        val notifications = FenixApp.notifications
        streams = listOf(
                BaseStream(account, database.userStore, notifications, database.filters,
                        database.columnStore, database.tweetStore, database.activities),
                MentionsStream(account, database.userStore, notifications, database.mentions, database.filters),
                MessagesStream(account, database.userStore, notifications, database.directMessages))
    }

    /**
     * Connects in the background; each stream syncs when the connection is up.
     */
    fun start() {
        streams.forEach {
            twitterStream.addListener(it)
            twitterStream.addConnectionLifeCycleListener(it)
        }
        twitterStream.user()
    }

    /**
     * Closing the connection touches the network, so it runs on the IO scheduler.
     */
    fun stop() {
        // Fire and forget: nothing waits on this, and a failure to close is only logged as a
        // warning.
        Observable.fromCallable { twitterStream.shutdown() }
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { Timber.w(it, "Cannot shut the stream down") })
        streams.forEach { it.shutdown() }
    }
}
