/*
 * Wraps a computation in an Observable that runs it lazily on the RxJava io scheduler.
 */
package it.tallarel.android.fenix2.util

import rx.Observable
import rx.schedulers.Schedulers

/**
 * The block runs anew for each subscription and not when defer is called, and whatever it returns
 * is emitted once.
 */
fun <T> defer(defer: () -> T): Observable<T> =
    Observable.defer { Observable.just(defer.invoke()) }
        .subscribeOn(Schedulers.io())
