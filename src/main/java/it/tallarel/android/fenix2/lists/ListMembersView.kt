/*
 * Shows the members of one Twitter list. When the view is attached, it fetches the members off the
 * main thread and hands them to showUsers. When it is detached, it cancels that fetch.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.user.BaseUsersView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ListMembersView(context: Context, private val twitterList: TwitterList): BaseUsersView(context) {

    /**
     * Holds the pending fetch so that onDetachedFromWindow can cancel it.
     */
    private var subscription: Subscription? = null
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // defer postpones the blocking getListMembers call until subscription, so it runs on the
        // io thread instead of the main thread; a failure is only logged.
        subscription = Observable
                .defer { Observable.just(twitterClient.getListMembers(twitterList.id))  }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showUsers(it) }, { Timber.e(it, "Cannot retrieve list members") })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unsubscribing keeps showUsers from running after the view has left the window.
        subscription?.unsubscribe()
    }
}
