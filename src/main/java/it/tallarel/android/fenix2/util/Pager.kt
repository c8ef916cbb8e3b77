/*
 * Keeps the last emitted page and passes it to the paging function to build the next one. page
 * subscribes to the request stream before it fetches the first page, and concatMap then builds one
 * page at a time, in request order. isLoadingPage and finished gate next(), so at most one request
 * is in flight.
 */
package it.tallarel.android.fenix2.util

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * Loads a list one page at a time. page() emits the first page, then each page asked for with
 * next(); the paging function builds a page from the one before it, or returns finish() when
 * there are no more pages.
 */
class Pager<T> private constructor(private val pagingFunction: (T) -> Observable<T>) {

    private val requests = PublishSubject.create<Unit>()
    @Volatile private var lastPage: T? = null
    @Volatile private var finished = false

    /**
     * True while a page is being fetched, from the start until the first page arrives and from
     * next() until the page it asked for arrives.
     */
    @Volatile var isLoadingPage = true
        private set

    /**
     * False once the paging function has returned finish().
     */
    fun hasNext() = !finished

    /**
     * The first page runs on the subscribing thread. Later pages are built on the IO scheduler,
     * since paging functions fetch them as they build them. Every page is emitted as a P, the
     * type of the first one.
     */
    @Suppress("UNCHECKED_CAST")
    fun <P : T> page(first: () -> P): Observable<P> {
        // onBackpressureBuffer holds requests that arrive while concatMap is still building a
        // page.
        val nextPages = requests.onBackpressureBuffer().concatMap {
            Observable.defer {
                // Not null here, since next() only sends a request once a page has arrived and set
                // lastPage.
                val page = pagingFunction(lastPage as T)
                // Compared by identity: only the shared FINISH instance ends paging. A plain empty
                // result emits nothing, which leaves isLoadingPage true and makes every later
                // next() do nothing.
                if (page === FINISH) {
                    finished = true
                    isLoadingPage = false
                    Observable.empty<T>()
                } else page
            }.subscribeOn(Schedulers.io())
        }
        // Subscribed before the first page is fetched, so no request can come before it listens.
        return Observable.merge(nextPages, Observable.fromCallable { first() })
                .doOnNext {
                    lastPage = it
                    isLoadingPage = false
                }
                .map { it as P }
    }

    /**
     * Does nothing while a page is loading or after paging has finished.
     */
    fun next() {
        if (!isLoadingPage && !finished) {
            isLoadingPage = true
            requests.onNext(Unit)
        }
    }

    companion object {
        /**
         * Used only as a marker; page never subscribes to it, because it is swapped for an empty
         * Observable.
         */
        private val FINISH = Observable.never<Any>()

        fun <T> create(pagingFunction: (T) -> Observable<T>) = Pager(pagingFunction)

        @Suppress("UNCHECKED_CAST")
        fun <T> finish(): Observable<T> = FINISH as Observable<T>
    }
}
