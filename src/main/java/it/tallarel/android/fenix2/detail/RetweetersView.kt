/*
 * Lists the users who retweeted tweetId. On attach, defer delays getRetweeters until subscription
 * so it runs on the io scheduler. The users are shown on the main thread, and errors are only
 * logged.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.util.AttributeSet

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.user.BaseUsersView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class RetweetersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseUsersView(context, attrs) {

    var tweetId : Long? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val tid = tweetId
        // A null id leaves the list empty with no request.
        if (tid != null) {
            Observable
                    .defer { Observable.just(FenixApp.api.twitterClient().getRetweeters(tid)) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ showUsers(it) }, { Timber.e(it, "Cannot retrieve retweeters") })
        }
    }

}
