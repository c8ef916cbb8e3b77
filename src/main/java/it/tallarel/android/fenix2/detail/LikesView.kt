/*
 * Lists the users who liked tweetId. When the view is attached, the io thread scrapes the liker
 * ids, looks them up through the Twitter client and maps them to User. The result is then passed
 * to showUsers on the main thread. tweetId has to be set before attachment, since it is read only
 * in onAttachedToWindow.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.util.AttributeSet

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.user.BaseUsersView

import rx.Observable
import it.tallarel.android.fenix2.data.model.from
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class LikesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseUsersView(context, attrs) {

    var tweetId : Long? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no id, no request is made.
        val tid = tweetId ?: return
        Observable
            .defer {
                val ids = getLikersIds(tid)
                // A null or empty id list shows an empty list without calling lookupUsers.
                Observable.just(if (ids != null && ids.isNotEmpty()) {
                    FenixApp.api.twitterClient()
                            .lookupUsers(ids.toLongArray())
                            .map { User.from(it) }
                } else {
                    emptyList<User>()
                })
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showUsers(it) }, { Timber.e(it, "Cannot retrieve retweeters") })

    }
}
