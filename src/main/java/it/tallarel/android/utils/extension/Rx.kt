/*
 * Adds a subscription to a CompositeSubscription and returns it unchanged so calls can chain;
 * addToWith forwards for Java callers.
 */
package it.tallarel.android.utils.extension

import rx.Subscription
import rx.subscriptions.CompositeSubscription

fun Subscription.addTo(compositeSubscription: CompositeSubscription): Subscription {
    compositeSubscription.add(this)
    return this
}

@JvmName("addToWith") fun addTo(subscription: Subscription, compositeSubscription: CompositeSubscription) = subscription.addTo(compositeSubscription)
