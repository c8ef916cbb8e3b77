/*
 * Shows tweet search results. Each query from querySubmission switches the view to loading, runs
 * the injected search on the io scheduler with the shared Twitter client, and hands the list to
 * showTweets on the main thread. Like toggles use the same client plus the database stores, and
 * the returned tweet goes to updateTweet. Both subscriptions join the base view's subscriptions.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * search gets the shared client and the query and is called synchronously on an io thread, so it
 * may block.
 */
class TweetsSearchView(context: Context,
                       private val querySubmission: Observable<String>,
                       onPeek: Function1<PeekEvent, Unit>,
                       private val search: (api: TwitterClient, query: String) -> List<Tweet>)
    : BaseTweetsView(context, onPeek) {

    private val twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // loading() runs on the thread that emits the query, before the hop to io. defer keeps the
        // blocking search from running until subscription on io, rather than while the Observable
        // is built.
        querySubmission
                .doOnNext { loading() }
                .observeOn(Schedulers.io())
                // A failed search ends in the empty state and keeps the stream for the next query.
                .flatMap { Observable.defer { Observable.just(search(twitterClient, it)) }.onErrorReturn { emptyList() } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ tweets ->
                    showTweets(tweets)
                }, { e -> Timber.e(e, "Cannot retrieve search results") })
                .addTo(subscriptions)
    }

    override fun toggleLike(tweet: Tweet) {
        // The account id is read at tap time, so the like goes to whichever account is current.
        val accountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        tweet.toggleLike(accountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updatedTweet ->
                    updateTweet(updatedTweet)
                }, { e -> Timber.e(e, "Cannot toggle like") })
                .addTo(subscriptions)
    }
}
