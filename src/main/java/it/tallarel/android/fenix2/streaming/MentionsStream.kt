/*
 * Listens to one account's user stream for tweets that mention it, drops those from blocked users
 * or matching mute rules, and saves the rest to the mentions and users stores with a notification.
 * On connect it first runs a full sync through MentionsUpdater. Until that sync succeeds, live
 * mentions are held in pendingMentions. A successful sync writes the held mentions and unlocks, so
 * later mentions are written as they arrive. Failed syncs reschedule themselves on a private
 * HandlerThread, and disconnect and cleanup lock again, so the next connect repeats the
 * sync-then-flush order.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.extension.addTo

import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.Status
import twitter4j.User

class MentionsStream(
        account: Account,
        usersStore: UsersStore,
        notifications: Notifications,
        private val mentions: Mentions,
        filters: Filters
) : Stream(account,usersStore,notifications) {

    /**
     * Runs the delayed retries of forceSync. It is quit in shutdown, so retries still queued at
     * that point are dropped.
     */
    private val syncThread = HandlerThread("Mentions-SyncThread")
    private val syncHandler : Handler
    /**
     * Starts locked. Only a successful forceSync unlocks it; disconnect and cleanup lock it again.
     * While locked, mentions go to pendingMentions instead of the store. The stream thread and the
     * sync thread check, buffer and flush while holding pendingMentions.
     */
    @Volatile private var mentionsLocked = true
    private val pendingMentions = mutableListOf<Status>()
    private val client = FenixApp.api.twitterClient(account)
    /**
     * The updater fetches through this account's client into the same mentions and users stores
     * that the live path writes to.
     */
    private val updater = MentionsUpdater(client,mentions,usersStore,filters)
    /**
     * Latest mute rules, replaced on each emission of filters.matchers and read by both the live
     * path and the flush path. Until the first emission it is empty, so nothing is muted.
     */
    private var muteFilters : List<FilterMatcher> = emptyList()
    private val subscriptions = CompositeSubscription()

    init {
        syncThread.start()
        syncHandler = Handler(syncThread.looper)

        filters.matchers.subscribe { muteFilters = it }.addTo(subscriptions)
    }

    override fun onConnect() {
        Timber.d("onConnect")
        // The first sync runs on the thread that delivers onConnect; only the retries move to
        // syncThread.
        forceSync()
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        mentionsLocked = true
    }

    override fun onCleanUp() {
        Timber.d("onCleanUp")
        mentionsLocked = true
    }

    override fun shutdown() {
        super.shutdown()
        syncThread.quit()
    }


    private fun forceSync() {
        Timber.d("Bringing mentions up to date")
        val result = updater.update()

        when(result.error) {
            is Updater.Error.RateLimit -> {
                Timber.d("Hit local rate limit -> retry in 10 seconds")
                // The gate stays locked while retrying, so live mentions keep buffering until some
                // attempt returns no error.
                syncHandler.postDelayed({forceSync()}, 10000L)
            }
            is Updater.Error.TwitterError -> {
                val rateLimit = result.error.rateLimit
                // Waits until the remote limit resets, or 30 seconds when no rate-limit info came
                // back; e.g. secondsUntilReset 45 gives a 45000 ms delay.
                val delay = rateLimit?.secondsUntilReset ?: 30
                Timber.d("Hit remote rate limit -> retry in $delay seconds")
                syncHandler.postDelayed({forceSync()}, delay.toLong() * 1000)
            }
            is Updater.Error.GenericError -> {
                val delay = 30
                Timber.d("Hit generic error ${result.error.message} -> retry in $delay seconds")
                syncHandler.postDelayed({forceSync()}, delay.toLong() * 1000)
            }
            // Unlocking and flushing under the same lock that onMention takes means a mention
            // arriving meanwhile either lands in the buffer before the flush or is stored directly
            // after it.
            null -> synchronized(pendingMentions) {
                Timber.d("Mentions up to date")
                mentionsLocked = false
                // The gate is already open, so onMentions stores instead of re-buffering, and the
                // buffered statuses pass the mute filters again with the current rules.
                onMentions(pendingMentions)
                pendingMentions.clear()
            }
        }
    }

    override fun onStatus(status: Status?) {
        if (status != null) {
            // A status counts only if it mentions this account, is not by the account, is not a
            // retweet of the account's own tweet and passes the block check; e.g. another user's
            // retweet of our tweet that mentions us is dropped.
            val isMyOwnTweet = status.user.id == account.id
            val isRetweetOfMyTweet = if (status.isRetweet && status.retweetedStatus != null) {
                status.retweetedStatus.user.id == account.id
            } else false

            val isMention = status.userMentionEntities.any {
                it.id == account.id
            }

            if (!isBlocked(status) && isMention && !isRetweetOfMyTweet && !isMyOwnTweet) {
                onMention(status)
            }

        }
    }

    override fun onQuotedTweet(source: User?, target: User?, quotingTweet: Status?) {
        Timber.d("QUOTED TWEET source=${source?.screenName} target=${target?.screenName} status=${quotingTweet?.text}")

        // Only quotes of this account's tweets written by another user are treated as mentions.
        if (target != null && target.id == account.id && source != null && source.id != account.id) {
            if (quotingTweet != null && !isBlocked(quotingTweet)) onMention(quotingTweet)
        }
    }

    /**
     * Batch path, called from forceSync while pendingMentions is held. Every status that survives
     * the filters is written in one transaction, followed by a single notification for the batch.
     */
    private fun onMentions(statuses: List<Status>) {
        val filteredMentions = FilterMatcher.filter(statuses, muteFilters)

        if (filteredMentions.isNotEmpty()) {
            if (mentionsLocked) pendingMentions.addAll(filteredMentions)
            else {
                // User and status for each mention are written inside one transaction that is
                // marked successful only after the last add.
                mentions.newTransaction().use { t ->
                    filteredMentions.forEach {
                        usersStore.add(account.id, it)
                        mentions.add(account.id, it)
                    }
                    t.markSuccessful()
                }

                notifications.newMention(account)
            }

        }

    }

    /**
     * Live path for one status: a muted one is only logged; otherwise it is buffered while locked,
     * or written in its own transaction followed by a notification.
     */
    private fun onMention(status: Status) {
        if (FilterMatcher.match(status,muteFilters)) {
            Timber.d("Filtering mention ${status.id} - ${status.text}")
        } else {
            synchronized(pendingMentions) {
                if (mentionsLocked) pendingMentions.add(status)
                else {
                    mentions.newTransaction().use { t ->
                        usersStore.add(account.id,status)
                        mentions.add(account.id, status)
                        t.markSuccessful()
                    }

                    notifications.newMention(account)
                }
            }
        }

    }

}
