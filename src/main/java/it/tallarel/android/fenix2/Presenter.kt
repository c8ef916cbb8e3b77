/*
 * Base presenter holding shared Rx subscriptions; stop() unsubscribes all of them.
 */
package it.tallarel.android.fenix2

import android.support.annotation.CallSuper
import rx.subscriptions.CompositeSubscription

abstract class Presenter {

    protected val subscriptions = CompositeSubscription()

    @CallSuper
    open fun start() { }

    @CallSuper
    open fun stop() {
        subscriptions.unsubscribe()
    }
}
