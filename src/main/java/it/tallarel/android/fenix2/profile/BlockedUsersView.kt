/*
 * Lists the users blocked by the given account, read from the local user store. The query is
 * subscribed when the view is attached and its results are delivered on the main thread. The
 * subscription is held in a CompositeSubscription that is cleared on detach, so each attach opens
 * a fresh query.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.user.BaseUsersView
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class BlockedUsersView(
    context: Context,
    private val account: Account
) : BaseUsersView(context, R.layout.view_user_profile_users) {

    private var subscriptions = CompositeSubscription()


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        FenixApp.database.userStore.getBlockedUsers(account.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                showUsers(it)
            }.addTo(subscriptions)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // clear, unlike unsubscribe, leaves the composite usable, so a later re-attach can add a
        // new subscription.
        subscriptions.clear()
    }
}
