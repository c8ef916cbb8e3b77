/*
 * Shows one column that merges the account's stored activity with its mentions into a single list,
 * newest first, and lets the user refresh, read and act on tweets from it. start() sets up three
 * subscriptions: the merged list feeding the view, a refresh that runs ActivityUpdater and then
 * MentionsUpdater on the io thread, and a save of the last-read position whenever scrolling stops.
 * View callbacks arrive as ColumnEvent values and go to navigation or to like and retweet calls.
 * Every subscription goes into the shared subscriptions held by Presenter.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Every store, client and updater comes from FenixApp when the presenter is constructed, so the
 * presenter keeps the same objects for its whole life.
 */
class ActivityColumnPresenter(private val column: Column,
                              private val view: View) : Presenter() {

    private val columnStore = FenixApp.database.columnStore
    private val activities = FenixApp.database.activities
    private val userStore = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private var loadingMore = false
    /**
     * Read once, at construction; every like or retweet made without an explicit account uses this
     * account and its client.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    private val filters = FenixApp.database.filters
    private val mentions = FenixApp.database.mentions
    private val tweetsStore = FenixApp.database.tweetStore
    /**
     * The activity and mentions updaters share twitterClient, so both sync the same account.
     */
    private val updater = ActivityUpdater(twitterClient, activities, userStore)
    private val mentionsUpdater = MentionsUpdater(twitterClient, mentions, userStore, filters)

    override fun start() {
        super.start()

        // Activities and mentions merged into one list, newest first
        Observable.combineLatest(activities.get(column.accountId), mentions.get(column.accountId), { activities, mentions ->
                    val activityItems = activities.map { AccountInteraction.Activity(it) }
                    val mentionItems = mentions.map { AccountInteraction.Mention(it) }

                    (activityItems + mentionItems).sortedByDescending { it.time }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showActivity(it) }
                .addTo(subscriptions)

        // Refresh is handled on the io thread. refreshFinished runs on both success and error, so
        // the view's refresh indicator always stops. A failed update is logged here, so later
        // refreshes are still handled.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext {
                    // update() results are thrown away here, so a Twitter error returned as an
                    // error Result is not shown to the view. If the activity update throws, the
                    // mentions update is skipped for that refresh.
                    try {
                        updater.update()
                        mentionsUpdater.update()
                    } catch (e: Exception) {
                        Timber.e(e, "There was a fatal error when updating column $column")
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.refreshFinished()
                }, {
                    view.refreshFinished()
                    Timber.e(it, "There was a fatal error when updating column $column")
                })
                .addTo(subscriptions)

        // Each time scrolling goes idle, the last-read id is written on the io thread.
        view.scrollIdle()
                .observeOn(Schedulers.io())
                .subscribe { saveLastRead() }
                .addTo(subscriptions)
    }

    fun loadMore() = Unit

    /**
     * When the view reports null there is nothing to save, and the id stored earlier stays
     * unchanged.
     */
    fun saveLastRead() {
        val updatedLastRead = view.lastRead()
        if (updatedLastRead != null) {
            Timber.d("SAVING LAST READ $updatedLastRead")
            columnStore.updateLastReadId(column, updatedLastRead)
        }
    }

    fun getLastRead() = columnStore.getLastReadId(column)

    /**
     * Every ColumnEvent subtype is matched here. Retweet and Like act on the current account,
     * while RetweetChooser may let the user pick a different one.
     */
    fun onColumnEvent(event: ColumnEvent) = when (event) {
        is ColumnEvent.TweetClick -> view.navigateToTweet(event.tweet)
        is ColumnEvent.UserClick -> view.navigateToUser(event.user)
        is ColumnEvent.DisplayEntityClick -> view.routeEntity(routeEntity(event.entity))
        is ColumnEvent.MediaEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet))
        is ColumnEvent.Reply -> view.reply(event.tweet)
        is ColumnEvent.Quote -> view.quote(event.tweet)
        is ColumnEvent.Retweet -> toggleRetweet(event.tweet)
        is ColumnEvent.Like -> toggleLike(event.tweet)
        is ColumnEvent.TweetActions -> view.showTweetActions(event.tweet)
        is ColumnEvent.DisplayEntityLongClick -> view.showEntityActions(event.entity, event.tweet)
        is ColumnEvent.RetweetChooser -> showRetweetChooser(event.tweet)
    }

    /**
     * The chooser opens only when more than one account is stored. With a single account, or when
     * the store returns null, the event is ignored.
     */
    private fun showRetweetChooser(tweet: Tweet) {
        FenixApp.database.accountStore.getImmediate()?.let {
            if (it.size > 1) {
                view.showRetweetChooser(tweet)
            }
        }
    }

    /**
     * A client is built for the chosen account, so the retweet is sent as that account while the
     * same tweet and mentions stores are updated.
     */
    fun retweet(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet,
                account.id,
                client,
                tweetsStore,
                mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success is reported only when another account retweeted. A retweet by the
                    // current account gets no message here.
                    if (account != currentAccount) {
                        view.showRetweetSuccessful(account)
                    }
                }, {
                    // Errors are only logged, and the view is not told.
                    Timber.e(it, "Cannot toggle retweet")
                })
                .addTo(subscriptions)
    }

    /**
     * This private overload takes one argument, so the five-argument call inside it resolves to
     * the imported toggleRetweet and not back to this method.
     */
    private fun toggleRetweet(tweet: Tweet) =
            toggleRetweet(tweet,
                    currentAccount.id,
                    twitterClient,
                    tweetsStore,
                    mentions)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { Timber.e(it, "Cannot toggle retweet") })
                    .addTo(subscriptions)

    /**
     * Like toggleRetweet above, this one-argument overload calls the imported five-argument
     * toggleLike for the current account.
     */
    private fun toggleLike(tweet: Tweet) =
            toggleLike(tweet,
                    currentAccount.id,
                    twitterClient,
                    tweetsStore,
                    mentions)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { Timber.e(it, "Cannot toggle like") })
                    .addTo(subscriptions)

    /**
     * onRefresh and scrollIdle are streams the presenter subscribes to in start(). The other
     * methods are calls the presenter makes back into the view.
     */
    interface View {
        fun onRefresh(): Observable<Unit>
        fun showActivity(activity: List<AccountInteraction>)
        fun refreshFinished()
        // null means there is no position to save yet.
        fun lastRead(): Long?
        fun scrollIdle(): Observable<Unit>
        fun navigateToTweet(tweet: Tweet)
        fun navigateToUser(user: User)
        fun routeEntity(route: DisplayEntityRoute?)
        fun routeEntity(route: MediaEntityRoute?)
        fun reply(tweet: Tweet)
        fun quote(tweet: Tweet)
        fun showTweetActions(tweet: Tweet)
        fun showRetweetChooser(tweet: Tweet)
        fun showRetweetSuccessful(account: Account)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
    }
}
