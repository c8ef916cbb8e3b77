/*
 * Processes streaming events for one account: it tracks the account's timeline column, the IDs of
 * friends and the mute filters, then sends each status either to the timeline or to the activity
 * records. Writes to the timeline are gated by timelineLocked. Streamed tweets are held in
 * pendingTimelineTweets until forceSync runs the column updater without error, and only then is
 * the buffer written and the lock released. Failed syncs are retried through a Handler on a
 * dedicated HandlerThread. onConnect starts a sync, and onDisconnect and onCleanUp lock the
 * timeline again. Follows, likes and retweets of the account's tweets are stored as activities
 * inside a transaction, followed by a notification.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User as FenixUser
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.extension.addTo

import java.util.Date

import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.Status
import twitter4j.User
import twitter4j.UserList

class BaseStream(account: Account,
                 usersStore: UsersStore,
                 notifications: Notifications,
                 private val filters: Filters,
                 private val columnsStore: ColumnsStore,
                 private val tweetsStore: TweetsStore,
                 private val activities: Activities) : Stream(account, usersStore, notifications) {

    /**
     * Stays null until ColumnsStore emits a TIMELINE column for the account; while it is null,
     * streamed timeline tweets are dropped and forceSync does nothing.
     */
    private var timelineColumn: Column? = null
    /**
     * Rebuilt whenever the timeline column changes, and null when no such column exists.
     */
    private var updater: ColumnUpdater? = null
    /**
     * Holds the IDs the account follows; onFriendList replaces the whole list, and onFollow and
     * onUnfollow change it afterwards.
     */
    private val friends = mutableListOf<Long>()
    private val client: TwitterClient = FenixApp.api.twitterClient(account)
    private val syncThread = HandlerThread("Timeline-SyncThread")
    /**
     * Assigned in init only after syncThread has started, because its looper exists only once the
     * thread is running.
     */
    private val syncHandler: Handler
    /**
     * Starts locked so streamed tweets are buffered until forceSync first brings the timeline up
     * to date without error; only that success path unlocks it. The stream thread and the sync
     * thread check, buffer and flush while holding pendingTimelineTweets.
     */
    @Volatile private var timelineLocked = true
    /**
     * Serves as both the buffer and the lock object that both threads synchronize on.
     */
    private val pendingTimelineTweets = mutableListOf<Status>()

    /**
     * Replaced on every emission of filters.matchers and applied to single tweets and to buffered
     * batches.
     */
    private var muteFilters: List<FilterMatcher> = emptyList()
    private val subscriptions = CompositeSubscription()

    init {
        syncThread.start()
        syncHandler = Handler(syncThread.looper)
        // Takes the first TIMELINE column of this account, or null if there is none.
        columnsStore.get(account.id)
                .map { columns -> columns.firstOrNull { it.type == Column.Type.TIMELINE } }
                .subscribe { column ->
                    val timelineExists = timelineColumn != null
                    if (column != timelineColumn) {
                        Timber.d("BASE STREAM SWITCH TIMELINE COLUMN")
                        timelineColumn = column
                        updater = column?.let {
                            ColumnUpdater.create(it, client, tweetsStore, usersStore, filters)
                        }
                        // When switching away from an existing column, relock first so that
                        // streamed tweets wait for the new column to be synced.
                        if (timelineExists) {
                            timelineLocked = true
                            forceSync()
                        }
                    }
                }.addTo(subscriptions)

        filters.matchers.subscribe { muteFilters = it }.addTo(subscriptions)
    }

    override fun shutdown() {
        // Cancels the column and filter subscriptions; quitting the thread's looper discards any
        // retry still queued.
        subscriptions.unsubscribe()
        syncThread.quit()
    }

    override fun onConnect() {
        Timber.d("onConnect")
        forceSync()
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        // Relocks so that tweets arriving after a reconnect are buffered until the next successful
        // forceSync.
        timelineLocked = true
    }

    override fun onCleanUp() {
        Timber.d("onCleanUp")
        timelineLocked = true
    }

    private fun forceSync() {
        // Drops any retry already queued, so at most one delayed forceSync chain is pending.
        syncHandler.removeCallbacksAndMessages(null)
        if (timelineColumn != null) {
            Timber.d("Bringing timeline up to date")
            // The update runs synchronously on the calling thread; a null result leaves the
            // timeline locked with no retry.
            val result = updater?.update()
            if (result != null) {
                val error = result.error
                when (error) {
                    is Updater.Error.RateLimit -> {
                        Timber.d("Hit local rate limit -> retry in 10 seconds")
                        syncHandler.postDelayed({ forceSync() }, 10000L)
                    }
                    is Updater.Error.TwitterError -> {
                        // Uses the remote reset time when known, otherwise 30 seconds; for
                        // example, a reset in 42 seconds posts the retry after 42000 ms.
                        val delay = error.rateLimit?.secondsUntilReset ?: 30
                        Timber.d("Hit remote rate limit -> retry in $delay seconds")
                        syncHandler.postDelayed({ forceSync() }, delay * 1000L)
                    }
                    is Updater.Error.GenericError -> {
                        val delay = 30
                        Timber.d("Hit generic error ${error.message} -> retry in $delay seconds")
                        syncHandler.postDelayed({ forceSync() }, delay * 1000L)
                    }
                    // Unlocks before flushing so that onTimelineTweets stores the buffer instead
                    // of re-buffering it, and holding the lock stops the stream thread from adding
                    // tweets between the flush and the clear.
                    null -> synchronized(pendingTimelineTweets) {
                        Timber.d("Timeline up to date")
                        timelineLocked = false
                        onTimelineTweets(pendingTimelineTweets)
                        pendingTimelineTweets.clear()
                    }
                }
            }
        }
    }

    override fun onException(ex: Exception?) {
        Timber.w(ex, "Catch error while streaming")
    }

    override fun onFriendList(friendIds: LongArray) {
        Timber.d("friends = ${friendIds.size}")
        friends.clear()
        friends += friendIds.toList()
    }

    override fun onUserProfileUpdate(updatedUser: User?) {
        Timber.d("profile update = $updatedUser")
    }

    /**
     * Checks run in order: retweets of a friend's tweet are discarded before the block check; a
     * retweet of the account's tweet by someone else becomes an activity; the account's own tweets
     * and friends' tweets go to the timeline; anything else is ignored.
     */
    override fun onStatus(status: Status?) {
        status?.let {
            val isMyOwnTweet = status.user.id == account.id
            val isRetweetOfMyTweet = status.isRetweet &&
                    status.retweetedStatus != null &&
                    status.retweetedStatus.user.id == account.id

            if (status.isRetweet && status.retweetedStatus != null && status.retweetedStatus.user.id in friends) {
                Timber.d("Discarding status ${status.id}: it's a retweet of a friend's tweet")
                return
            }
            if (!isBlocked(status)) {
                if (isRetweetOfMyTweet && !isMyOwnTweet) {
                    onRetweet(status)
                } else if (isMyOwnTweet || status.user.id in friends) {
                    Timber.d("Timeline tweet -> ${status.text}")
                    onTimelineTweet(status)
                }
            }
        }
    }

    /**
     * Mute filters are applied first, then duplicate and disabled retweets are dropped, and only
     * then is the tweet buffered or stored.
     */
    private fun onTimelineTweet(status: Status) {
        if (FilterMatcher.match(status, muteFilters)) {
            Timber.d("Filtering timeline status ${status.id} - ${status.text}")
            return
        }
        timelineColumn?.let { column ->
            if (status.isRetweet && tweetsStore.columnHasRetweet(column, status.retweetedStatus.id)) {
                Timber.d("Discarding duplicate retweet ${status.id}")
                return
            }
            if (status.isRetweet && usersStore.areRetweetsDisabled(account.id, status.user.id)) {
                Timber.d("Discarding disabled retweet ${status.id}")
                return
            }
            // The locked check and the add or write happen together with forceSync's flush, so a
            // tweet cannot slip between the unlock and the clear.
            synchronized(pendingTimelineTweets) {
                if (timelineLocked) {
                    //don't touch the timeline yet, buffer the tweet
                    pendingTimelineTweets.add(status)
                }else{
                    // The user and the tweet are committed together; markSuccessful must come
                    // before the transaction is closed.
                    tweetsStore.newTransaction().use { t ->
                        usersStore.add(account.id, status)
                        tweetsStore.add(column.id, account.id, status)
                        t.markSuccessful()
                    }

                    // Called once for each streamed tweet stored on the timeline.
                    notifications.newMention(account)
                }
            }
        }
    }

    /**
     * Called only from forceSync while it holds the lock; if there is no column, nothing is stored
     * and the caller still clears the buffer.
     */
    private fun onTimelineTweets(statuses: List<Status>) {
        val filteredStatuses = FilterMatcher.filter(statuses, muteFilters)

        timelineColumn?.let { column ->
            if (timelineLocked) {
                //just buffer tweets for later
                pendingTimelineTweets.addAll(filteredStatuses)
            }else{
                tweetsStore.newTransaction().use { t ->
                    usersStore.addAll(column.accountId, filteredStatuses)
                    tweetsStore.add(column.id, account.id, filteredStatuses)
                    t.markSuccessful()
                }
            }
        }
    }


    /**
     * Caches the retweeting user and records the retweet, timestamped with the time it was
     * received, in one transaction, then notifies.
     */
    private fun onRetweet(status: Status) {
        activities.newTransaction().use { t ->
            usersStore.add(account.id, FenixUser.from(status.user))
            activities.insertRetweet(account, Date(), status.user.id, status.retweetedStatus)
            t.markSuccessful()
        }

        notifications.newInteraction(account)
    }

    /**
     * Only unfollows made by this account change the friend list.
     */
    override fun onUnfollow(source: User?, unfollowedUser: User?) {
        if (source?.id == account.id) {
            unfollowedUser?.let { friends.remove(it.id) }
        }
    }

    /**
     * A follow made by the account adds a friend and caches that user; someone following the
     * account becomes a follower activity with a notification; all other follows are ignored.
     */
    override fun onFollow(source: User, followedUser: User) {
        if (source.id == account.id) {
            friends.add(followedUser.id)
            usersStore.add(account.id, FenixUser.from(followedUser))
        } else if (followedUser.id == account.id) {
            activities.newTransaction().use { t ->
                usersStore.add(account.id, FenixUser.from(source))
                activities.insertFollower(account, Date(), source.id)
                t.markSuccessful()
            }
            notifications.newInteraction(account)
        }
    }

    override fun onUserListMemberAddition(addedMember: User?, listOwner: User?, list: UserList?) {
        Timber.d("User added in list $addedMember")
    }

    override fun onFavorite(source: User?, target: User?, favoritedStatus: Status?) {
        // Records a like only when another user likes one of the account's tweets and every
        // argument is present.
        if (target?.id == account.id && source != null && source.id != account.id && favoritedStatus != null) {
            activities.newTransaction().use { t ->
                usersStore.add(account.id, FenixUser.from(source))
                activities.insertLike(account, Date(), source.id, favoritedStatus)
                t.markSuccessful()
            }

            notifications.newInteraction(account)
        }
    }



}
