/*
 * Drives a single tweet's detail screen: start fetches the tweet on an IO thread, caches its
 * author and any retweeter in the user store, then on the main thread pushes it to the View and
 * starts two independent loads, one for the tweets it replies to and one for its replies. Click
 * handlers forward to View navigation or entity routing. The like and retweet toggles go through
 * the tweet extension functions and store the returned tweet back in the presenter. Every
 * subscription is added to the inherited subscriptions container. The toggles read the tweet
 * field, so it must first be set, either by the tweet constructor or by a successful fetch.
 */
package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class TweetDetailPresenter : Presenter {

    private val view: View
    /**
     * Set to -1 by the view-only constructor and replaced by the other two constructors; start
     * always fetches by this value.
     */
    private var tweetId: Long
    private val currentAccount = FenixApp.settings.currentAccount
    private val userStore = FenixApp.database.userStore
    private val mentions = FenixApp.database.mentions
    private val tweetStore = FenixApp.database.tweetStore
    /**
     * Bound to the account current at construction, so retweeting as another account builds its
     * own client.
     */
    private val twitterClient = FenixApp.api.twitterClient(currentAccount)
    /**
     * Read by toggleRetweet and toggleLike, and reassigned from each fetch or toggle result.
     */
    private lateinit var tweet: Tweet

    constructor(view: View) {
        this.view = view
        tweetId = -1
    }

    constructor(view: View, tweet: Tweet) : this(view) {
        this.tweet = tweet
        this.tweetId = tweet.id
    }

    constructor(view: View, id: Long) : this(view) {
        this.tweetId = id
    }

    override fun start() {
        super.start()
        // defer postpones the blocking getTweet call until subscription, so it runs on
        // Schedulers.io; Observable.just alone would call it at once on the caller's thread.
        Observable.defer {
            Observable.just(twitterClient.getTweet(tweetId, currentAccount.id))
        }.subscribeOn(Schedulers.io())
                .doOnNext {
                    // Runs before observeOn, so these database writes stay on the IO thread.
                    userStore.add(currentAccount.id, it.user)
                    if (it.retweeter != null) userStore.add(currentAccount.id, it.retweeter)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Overwrites any tweet given to the constructor with the freshly fetched copy.
                    tweet = it
                    view.updateTweet(it)
                    // Conversation loading starts only after a successful fetch; a failed fetch is
                    // only logged and shows nothing.
                    loadConversation(it)
                }, {
                    Timber.e(it, "Cannot retrieve tweet")
                })
                .addTo(subscriptions)
    }

    private fun loadConversation(tweet: Tweet) {
        // Load in reply to
        Observable.defer {
            // Uses the same defer pattern as start; the failure of this request and of the replies
            // request are each only logged and do not affect the other.
            Observable.just(twitterClient.getInReplyTo(tweet, currentAccount.id))
        }.subscribeOn(Schedulers.io())
                .doOnNext {}
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showInReplyTo(it)
                }, {
                    Timber.e(it, "Cannot retrieve in reply to tweets")
                })
                .addTo(subscriptions)

        // Load replies
        Observable.defer {
            Observable.just(twitterClient.getReplies(tweet, currentAccount.id))
        }.subscribeOn(Schedulers.io())
                .doOnNext {}
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showReplies(it)
                }, {
                    Timber.e(it, "Cannot retrieve replies to tweets")
                })
                .addTo(subscriptions)
    }


    fun tweetClick(tweet: Tweet?) {
        if (tweet != null) view.navigateToTweet(tweet)
    }

    fun userClick(user: User?) {
        if (user != null) view.navigateToUser(user)
    }

    fun entityClick(entity: DisplayEntity, tweet: Tweet?) {
        view.routeEntity(entity.routeEntity())
    }

    /**
     * Media routing needs the owning tweet, so a null tweet makes the click do nothing.
     */
    fun entityClick(entity: MediaEntity, tweet: Tweet?, sourceView: android.view.View?) {
        if (tweet != null) view.routeEntity(entity.routeEntity(tweet, sourceView))
    }

    fun entityLongClick(entity: DisplayEntity, tweet: Tweet) {
        view.showEntityActions(entity, tweet)
    }

    /**
     * The retweet runs under the given account; only when that account equals currentAccount does
     * the view's retweet state change, otherwise it only shows a success notice.
     */
    fun retweet(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        tweet.toggleRetweet(account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.tweet = it
                    if (account != currentAccount)
                        view.showRetweetSuccessful(account)
                    else
                        view.toggleRetweet(this.tweet.isRetweetedByMe)
                }, {
                    Timber.e(it, "Cannot toggle retweet")
                })
                .addTo(subscriptions)
    }

    /**
     * Needs the tweet field to be initialized, or reading it throws.
     */
    fun toggleRetweet() {
        tweet.toggleRetweet(currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.tweet = it
                    view.toggleRetweet(tweet.isRetweetedByMe)
                }, {
                    Timber.e(it, "Cannot toggle retweet")
                })
                .addTo(subscriptions)
    }

    /**
     * Same precondition as toggleRetweet; the view receives isFavoritedByMe from the returned
     * tweet.
     */
    fun toggleLike() {
        tweet.toggleLike(currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.tweet = it
                    view.toggleLike(tweet.isFavoritedByMe)
                }, {
                    Timber.e(it, "Cannot toggle like")
                })
                .addTo(subscriptions)
    }

    /**
     * Callbacks from the Rx chains arrive on the main thread through observeOn, while click
     * handlers call it on whatever thread invoked them.
     */
    interface View {
        fun updateTweet(tweet: Tweet)
        fun toggleLike(isLikedByMe: Boolean)
        fun toggleRetweet(isRetweetedByMe: Boolean)
        fun navigateToTweet(tweet: Tweet)
        fun navigateToUser(user: User)
        fun routeEntity(route: MediaEntityRoute?)
        fun routeEntity(route: DisplayEntityRoute?)
        fun showInReplyTo(tweets: List<Tweet>)
        fun showReplies(tweets: List<Tweet>)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
        fun showRetweetSuccessful(account: Account)
    }
}
