/*
 * Base presenter for a tweet column. It turns ColumnEvents from the view either into calls on
 * ColumnPresenter.View or into retweet and like requests sent through the Twitter client, which
 * also update the tweet and mention stores. The client, stores and current account are read from
 * FenixApp once, when the presenter is built. Each network request is observed on the Android main
 * thread and added to the inherited subscriptions. Subclasses supply last-read tracking and
 * paging, and the companion's from picks the subclass from the column type.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.utils.extension.addTo

import timber.log.Timber

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

abstract class ColumnPresenter(protected val column: Column, protected val view: ColumnPresenter.View) : Presenter() {

    protected val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    /**
     * Captured once. The private toggles act as this account, and retweet compares against it to
     * decide whether to report success.
     */
    protected val currentAccount: Account = FenixApp.settings.currentAccount
    protected val columnStore: ColumnsStore = FenixApp.database.columnStore
    protected val tweetStore: TweetsStore = FenixApp.database.tweetStore
    protected val userStore: UsersStore = FenixApp.database.userStore
    protected val filters: Filters = FenixApp.database.filters
    protected val mentions: Mentions = FenixApp.database.mentions

    fun onColumnEvent(event: ColumnEvent) {
        // Only Retweet, Like and RetweetChooser do work here. Every other event is passed straight
        // to the view.
        when (event) {
            is ColumnEvent.TweetClick -> view.navigateToTweet(event.tweet)
            is ColumnEvent.UserClick -> view.navigateToUser(event.user)
            is ColumnEvent.DisplayEntityClick -> view.routeEntity(routeEntity(event.entity))
            is ColumnEvent.MediaEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet, event.sourceView))
            is ColumnEvent.Reply -> view.reply(event.tweet)
            is ColumnEvent.Quote -> view.quote(event.tweet)
            is ColumnEvent.Retweet -> toggleRetweet(event.tweet)
            is ColumnEvent.Like -> toggleLike(event.tweet)
            is ColumnEvent.TweetActions -> view.showTweetActions(event.tweet)
            is ColumnEvent.DisplayEntityLongClick -> view.showEntityActions(event.entity, event.tweet)
            is ColumnEvent.RetweetChooser -> showRetweetChooser(event.tweet)
        }
    }

    /**
     * Reads the account list synchronously and shows the chooser only when more than one account
     * exists. With a null list, or with zero or one account, the event is ignored.
     */
    private fun showRetweetChooser(tweet: Tweet) {
        FenixApp.database.accountStore.getImmediate()?.run {
            if (size > 1) view.showRetweetChooser(tweet)
        }
    }

    /**
     * Toggles the retweet as the given account, using a client built for that account. Success is
     * reported to the view only when that account is not the current one.
     */
    fun retweet(account: Account, tweet: Tweet) {
        val accountClient = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet, account.id, accountClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (account != currentAccount) view.showRetweetSuccessful(account)
        }, {
            Timber.e(it, "Cannot toggle retweet")
        }).addTo(subscriptions)
    }

    /**
     * The success callback is empty and errors are only logged, so nothing is shown to the user
     * either way.
     */
    private fun toggleRetweet(tweet: Tweet) {
        toggleRetweet(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({}, {
            Timber.e(it, "Cannot toggle retweet")
        }).addTo(subscriptions)
    }

    private fun toggleLike(tweet: Tweet) {
        toggleLike(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({}, {
            Timber.e(it, "Cannot toggle like")
        }).addTo(subscriptions)
    }

    /**
     * Subclass hooks for the last-read id, for persisting it and for paging. How each works is up
     * to the concrete presenter.
     */
    abstract fun getLastRead(): Long?
    abstract fun saveLastRead()
    abstract fun loadMore()

    /**
     * onRefresh and scrollIdle return observables of view signals, not one-off callbacks.
     */
    interface View {

        fun routeEntity(route: DisplayEntityRoute?)
        fun routeEntity(route: MediaEntityRoute?)
        fun navigateToUser(user: User)
        fun navigateToTweet(tweet: Tweet)
        fun onRefresh(): Observable<Unit>
        fun refreshFinished()
        fun scrollIdle(): Observable<Unit>
        fun showTweets(tweets: List<Tweet>)
        fun showRetweetSuccessful(account: Account)
        fun reply(tweet: Tweet)
        fun quote(tweet: Tweet)
        fun showTweetActions(tweet: Tweet)
        fun showRetweetChooser(tweet: Tweet)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
        fun lastRead(): Long?
        fun updateLastRead(tweetId: Long)

    }

    companion object {

        /**
         * Mentions and favorite-users columns get their own presenters. Any other type falls back
         * to BaseColumnPresenter.
         */
        fun from(column: Column, view: View): ColumnPresenter = when (column.type) {
            Column.Type.MENTIONS -> MentionColumnPresenter(column, view)
            Column.Type.FAVORITE_USERS -> FavoriteColumnPresenter(column, view)
            else -> BaseColumnPresenter(column, view)
        }

    }

}
