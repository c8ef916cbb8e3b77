/*
 * Lists the tweets that mention a given user, in a paged list built on BaseTweetsView. When the
 * view is attached, a Pager loads mentions on an IO thread and appends them on the main thread. A
 * scroll listener asks the pager for the next page near the end of the list. Like toggles go
 * through the shared toggleLike extension, and the returned tweet replaces the shown one.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class UserMentionsView(context: Context, private val user: User, onPeek: (PeekEvent) -> Unit) : BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // An empty page stops paging. Otherwise the next request asks for 100 mentions below the
        // id of the page's last tweet.
        val pager = Pager.create<List<Tweet>> {
            if (it.isEmpty()) Pager.finish<List<Tweet>>()
            else {
                val maxId = it.lastOrNull()?.id ?: -1
                Timber.d("Loading page with maxId = $maxId")
                Observable.just(twitterClient.userMentions(user, 100, maxId))
            }
        }

        // The first page asks for 50 mentions, while each later page asks for 100.
        pager.page<List<Tweet>> {
            twitterClient.userMentions(user, 50)
        }.subscribeOn(Schedulers.io())
                .doOnNext {

                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    append(it)
                }, {
                    Timber.e(it, "Cannot retrieve user mentions")
                }).addTo(subscriptions)

        RxRecyclerView.scrollEvents(list).subscribe {
            if (!pager.isLoadingPage) {
                if (pager.hasNext()) {
                    val visibleCount = list.childCount
                    val total = adapter.itemCount
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    // More is loaded once 6 or fewer items lie past the visible window. For
                    // example, with total 60, 8 visible and first visible 46, 52 <= 52, so next()
                    // runs.
                    if (total - visibleCount <= firstVisiblePosition + 6) {
                        pager.next()
                    }
                }
            }
        }.addTo(subscriptions)
    }

    override fun toggleLike(tweet: Tweet) {
        val accountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        // The account id, client, tweet store and mentions store all go to the extension, and the
        // tweet it emits is redrawn through updateTweet on the main thread.
        tweet.toggleLike(accountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this@UserMentionsView.updateTweet(it) }, { Timber.e(it, "Cannot toggle like") })
                .addTo(subscriptions)
    }

}
