/*
 * Shows a user's paged list of users, fetched by the injected load function, and loads more pages
 * as the list nears its end. On attach a Pager is built whose next-page function follows each
 * PagedList's cursor and finishes when there is no next page. The first page and later ones are
 * fetched on the IO scheduler and appended on the main thread. The paging and scroll subscriptions
 * share one CompositeSubscription that is dropped on detach.
 */
package it.tallarel.android.fenix2.user

import android.content.Context

import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.PagedList
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.Pager

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class UserFriendsView(context: Context,
                      private val user: User,
                      private val load: (TwitterClient, User, Long) -> PagedList<User>)
    : BaseUsersView(context, R.layout.view_user_profile_users) {

    private val twitterClient = FenixApp.api.twitterClient()
    private var subscriptions = CompositeSubscription()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.unsubscribe()
        // A CompositeSubscription cannot be reused after unsubscribe, so a fresh one is needed for
        // the next attach.
        subscriptions = CompositeSubscription()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val pager = Pager.create<PagedList<User>> {
            if (!it.hasNext()) {
                Pager.finish<PagedList<User>>()
            } else {
                Timber.d("Loading page with cursor = ${it.nextCursor}")
                Observable.just(load(twitterClient, user, it.nextCursor))
            }
        }

        val pagedSubscription = pager
                .page { load(twitterClient, user, TwitterClient.INITIAL_CURSOR) }
                .subscribeOn(Schedulers.io())
                .doOnNext { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ append(it.list) }, {
                    Timber.e(it, "Cannot retrieve user friends")
                })
        val scrollSubscription = RxRecyclerView.scrollEvents(list).subscribe {
            // Request the next page when the end of the list is within 6 items
            if (!pager.isLoadingPage && pager.hasNext()) {
                val visibleCount = list.childCount
                val total = adapter.itemCount
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                // With 50 items, 10 on screen and the first visible at 34, 40 <= 40, so the next
                // page is requested.
                if (total - visibleCount <= firstVisiblePosition + 6) {
                    pager.next()
                }
            }
        }
        subscriptions.add(pagedSubscription)
        subscriptions.add(scrollSubscription)
    }

}
