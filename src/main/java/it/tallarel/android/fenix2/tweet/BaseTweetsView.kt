/*
 * Hosts a scrolling list of tweets that subclasses fill, and turns the list's row events into app
 * actions. Construction inflates the layout, then wires a RecyclerView to a ColumnAdapter. The
 * adapter reports each tap or long-press as a ColumnEvent to one listener, which opens screens or
 * dialogs or starts network toggles. Subclasses call loading, then showTweets or append, which
 * switch the animator between its loading, list and empty children. Network work is collected in a
 * CompositeSubscription that is dropped and replaced when the view leaves the window.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.columns.view.ColumnAdapter
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * Base implementation of a tweet view.
 */
abstract class BaseTweetsView(
        context: Context,
        private val onPeek: (PeekEvent) -> Unit,
        layout: Int = R.layout.view_base_tweets) : BetterViewAnimator(context), Scrollable {

    /**
     * One instance goes both to the adapter and to the list as its item animator.
     */
    private val columnAnimator = ColumnAnimator()
    protected val layoutManager = LinearLayoutManager(context)
    /**
     * Read once at construction, so a later account change in settings is not seen here; retweet
     * results are told apart by comparing against this value.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    protected var subscriptions = CompositeSubscription()

    /**
     * Must be declared above adapter, since property initializers run in order and the
     * ColumnAdapter receives this listener when it is built.
     */
    private val eventListener: (ColumnEvent) -> Unit = { event: ColumnEvent ->
        when (event) {
            is ColumnEvent.TweetClick -> {
                TweetDetailActivity.start(context, event.tweet)
            }
            is ColumnEvent.UserClick -> {
                UserProfileActivity.start(context, event.user)
            }
            is ColumnEvent.DisplayEntityClick -> {
                routeEntity(event.entity)?.run(context)
            }
            is ColumnEvent.MediaEntityClick -> {
                routeEntity(event.entity, event.tweet, event.sourceView)?.run(context)
            }
            is ColumnEvent.Reply -> {
                ComposeActivity.reply(context, event.tweet)
            }
            is ColumnEvent.Quote -> {
                ComposeActivity.quote(context, event.tweet)
            }
            is ColumnEvent.Retweet -> {
                toggleRetweet(currentAccount, event.tweet)
            }
            is ColumnEvent.Like -> {
                toggleLike(event.tweet)
            }
            is ColumnEvent.TweetActions -> {
                showTweetActions(event.tweet)
            }
            is ColumnEvent.DisplayEntityLongClick -> {
                showEntityActions(event.entity, event.tweet)
            }
            is ColumnEvent.RetweetChooser -> {
                showRetweetChooser(event.tweet)
            }
        }
    }

    /**
     * Must run before the list property below, because findViewById only finds R.id.list once the
     * layout is inflated into this view.
     */
    init {
        LayoutInflater.from(context).inflate(layout, this, true)
    }

    protected val list = findViewById(R.id.list) as RecyclerView
    protected val adapter = ColumnAdapter(context, list, columnAnimator, eventListener, onPeek)

    init {
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.itemAnimator = columnAnimator
        list.addItemDecoration(TweetDividerDecoration.divider(context))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // In RxJava 1, once a CompositeSubscription is unsubscribed, anything later added to it is
        // unsubscribed at once, so a fresh one takes the requests made after a reattach.
        subscriptions.unsubscribe()
        subscriptions = CompositeSubscription()
    }

    override fun scrollToTop() {
        list.scrollToPosition(0)
    }

    /**
     * Shows child 0 and resets the scroll so a reload starts from the first row.
     */
    protected fun loading() {
        displayedChild = 0
        list.scrollToPosition(0)
    }

    protected fun showTweets(tweets: List<Tweet>) {
        adapter.setItems(tweets)
        if (tweets.isEmpty()) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }

    /**
     * Checks the adapter rather than the argument: appending an empty page to 20 shown tweets
     * keeps child 1, while appending nothing to an empty list shows child 2.
     */
    protected fun append(tweets: List<Tweet>) {
        adapter.append(tweets)
        if (adapter.isEmpty()) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }

    fun updateTweet(tweet: Tweet) {
        adapter.updateTweet(tweet)
    }

    /**
     * Results arrive on the main thread. Only a result for the view's own account updates the row;
     * for another account a toast names that account's screen name instead. Failures are only
     * logged, and the subscription joins subscriptions so detaching cancels it.
     */
    private fun toggleRetweet(account: Account, tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        val client = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet, account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updatedTweet ->
                    if (account != currentAccount) {
                        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
                    } else {
                        updateTweet(updatedTweet)
                    }
                }, { error ->
                    Timber.e(error, "Cannot toggle retweet")
                })
                .addTo(subscriptions)
    }

    protected abstract fun toggleLike(tweet: Tweet)

    /**
     * The view must live in a FragmentActivity, since the context is cast to one to reach its
     * fragment manager; the same holds for the other dialogs here.
     */
    protected fun showTweetActions(tweet: Tweet) {
        val dialog = TweetActionsDialog.create(tweet)
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }

    protected fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        val dialog = EntityActionsDialog.create(entity, tweet)
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }

    private fun showRetweetChooser(tweet: Tweet) {
        val dialog = RetweetChooser.newInstance(tweet)
        // The chooser hands back the picked account, which may differ from currentAccount.
        dialog.onRetweet = { account, tweet ->
            toggleRetweet(account, tweet)
        }
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }
}
