/*
 * Shows tweets a user has liked, loaded in pages of 100 as the list scrolls, and lets the viewer
 * toggle likes on them. The first page is fetched without a max id; each later page uses the id of
 * the last tweet of the previous page, and an empty page ends paging. Fetches run on the IO
 * scheduler, results are appended or updated on the main thread, and every subscription goes into
 * the inherited subscriptions.
 */
package it.tallarel.android.fenix2.user

import android.content.Context

import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.TwitterClient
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

class UserLikesView(context: Context,
                    private val user: User,
                    onPeek: (PeekEvent) -> Unit)
    : BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {

    private val twitterClient = FenixApp.api.twitterClient()

    override fun toggleLike(tweet: Tweet) {
        val accountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        // The like is applied for the current account, and the returned tweet replaces the shown
        // one so its like state refreshes.
        tweet.toggleLike(accountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateTweet(it)
                }, { Timber.e(it, "Cannot toggle like") }).addTo(subscriptions)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val pager = Pager.create<List<Tweet>> {
            if (it.isEmpty()) {
                Pager.finish<List<Tweet>>()
            } else {
                // The -1 fallback is not reached here, since the empty case was handled above.
                val maxId = it.lastOrNull()?.id ?: -1
                Timber.d("Loading page with maxId = $maxId")
                Observable.just(twitterClient.getUserLikes(user, 100, maxId))
            }
        }

        pager.page { twitterClient.getUserLikes(user, 100) }
                .subscribeOn(Schedulers.io())
                .doOnNext { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ append(it) }, {
                    Timber.e(it, "Cannot retrieve user likes")
                }).addTo(subscriptions)
        RxRecyclerView.scrollEvents(list).subscribe {
            // Request the next page when the end of the list is within 6 items
            if (!pager.isLoadingPage && pager.hasNext()) {
                val visibleCount = list.childCount
                val total = adapter.itemCount
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                // With 50 items, 10 visible and the first at 38, 40 <= 44, so the next page is
                // requested.
                if (total - visibleCount <= firstVisiblePosition + 6) {
                    pager.next()
                }
            }
        }.addTo(subscriptions)
    }
}
