/*
 * Shows user search results. Each query from querySubmission puts the view in the loading state,
 * runs searchUsers on the io scheduler, and passes the list to showUsers on the main thread. The
 * subscription lasts from attach to detach.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.user.BaseUsersView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class UsersSearchView(context: Context, private val querySubmission: Observable<String>) : BaseUsersView(context) {

    /**
     * Kept so onDetachedFromWindow can stop results reaching a view that is off screen. It is
     * replaced on each attach.
     */
    private var querySubscription: Subscription? = null
    private val twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        querySubscription = querySubmission.doOnNext { loading() }
                .observeOn(Schedulers.io())
                .flatMap { query ->
                    // A failed search ends in the empty state and keeps the stream for the next
                    // query.
                    Observable.defer { Observable.just(twitterClient.searchUsers(query)) }
                            .onErrorReturn { emptyList() }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ users ->
                    showUsers(users)
                }, { e -> Timber.e(e, "Cannot retrieve search results") })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This is null if the view was never attached.
        querySubscription?.unsubscribe()
    }
}
