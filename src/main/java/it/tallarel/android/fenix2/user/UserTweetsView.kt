/*
 * Shows a user's timeline as a tweet list that loads more pages as the user scrolls. When the view
 * is attached, the first 100 tweets are fetched on an IO thread and appended on the main thread. A
 * scroll listener then asks the pager for the next page near the end of the list. Both
 * subscriptions go into subscriptions.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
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

class UserTweetsView(context: Context, private val user: User, onPeek: (PeekEvent) -> Unit)
: BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {
  private val twitterClient = FenixApp.api.twitterClient()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    val pager = Pager.create<List<Tweet>> { previousPage ->
      if(previousPage.isEmpty()) {
        Pager.finish()
      } else {
        // The last tweet of the previous page sets maxId for the next request of 100 tweets.
        val maxId = previousPage.lastOrNull()?.id ?: -1L
        Timber.d("USERTWEETSVIEW Loading page with maxId = $maxId")
        Observable.just(twitterClient.getUserTweets(user, 100, maxId))
      }
    }

    addTo(
      pager.page { twitterClient.getUserTweets(user, 100) }
        .subscribeOn(Schedulers.io())
        .doOnNext { }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { append(it) },
          { Timber.e(it, "Cannot retrieve user tweets") }
        ), subscriptions
    )

    addTo(
      RxRecyclerView.scrollEvents(list)
        .subscribe {
          // The isLoadingPage check keeps the scroll events that arrive during a load from
          // starting the same page more than once.
          if(!pager.isLoadingPage && pager.hasNext()) {
            val visibleItems = list.childCount
            val totalItems = adapter.itemCount

            // For example, with 10 rows visible, 50 loaded and the first visible row at 34, 50 -
            // 10 = 40 <= 34 + 6, so the next page is requested.
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            // load the next page when the list is close to its end
            if(totalItems - visibleItems <= firstVisible + 6) {
              pager.next()
            }
          }
        }, subscriptions)
  }

  /**
   * Sends the like toggle to the current account's API, tweet store and mentions, then redraws the
   * changed tweet on the main thread.
   */
  override fun toggleLike(tweet: Tweet) {
    val accountId = FenixApp.settings.currentAccountId
    val tweetStore = FenixApp.database.tweetStore
    val mentions = FenixApp.database.mentions

    addTo(tweet.toggleLike(accountId, twitterClient, tweetStore, mentions)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { updateTweet(it) },
        { Timber.e(it, "Cannot toggle like") }
      ), subscriptions)
  }
}
