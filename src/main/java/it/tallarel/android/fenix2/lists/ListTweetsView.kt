/*
 * Shows the latest tweets of one Twitter list and lets the user like or unlike them. On attach it
 * loads up to 200 statuses on an io thread and converts each one to a Tweet for the current
 * account. It passes the whole batch to showTweets and adds the subscription to the inherited
 * subscriptions. toggleLike hands the work to the Tweet extension along with the app's client,
 * current account id and database stores, then redraws the changed tweet on the main thread.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ListTweetsView(context: Context, private val twitterList: TwitterList, onPeek: (PeekEvent) -> Unit): BaseTweetsView(context, onPeek) {

    private var twitterClient: TwitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The account is read on the calling thread and captured by the deferred block, so its id
        // is used when converting every tweet.
        val account = twitterClient.account
        Observable
                .defer {
                    val tweets = twitterClient.getListStatuses(twitterList.id, 200)
                            .map { Tweet.from(it, account.id) }
                    // The converted tweets are emitted as one item, so showTweets receives the
                    // whole batch at once.
                    Observable.just(tweets)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showTweets(it) }, { Timber.e(it, "Cannot retrieve search results") })
                .addTo(subscriptions)
    }

    override fun toggleLike(tweet: Tweet) {
        val twitterClient = FenixApp.api.twitterClient()
        val accountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions

        // Only the result is observed on the main thread here; this subscription is not added to
        // subscriptions.
        tweet.toggleLike(accountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateTweet(it) }, { Timber.e(it, "Cannot toggle like") })
    }
}
