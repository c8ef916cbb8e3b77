/*
 * A TabLayout that shows one icon tab per column of the current account. When the view is
 * attached, it loads that account's columns from the column store on the io scheduler and hands
 * them to populate on the main thread, which rebuilds every tab. A load error is logged and turned
 * into an empty list, so the tabs are cleared instead of the stream failing. When the view is
 * detached, the subscription is dropped, so no late result touches the view.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class ColumnTabs @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0)
    : TabLayout(context, attrs, defStyleAttr) {

    private val columnStore: ColumnsStore
    private val currentAccount: Account
    private val subscriptions: CompositeSubscription

    init {
        columnStore = FenixApp.database.columnStore
        // Read once at construction; onAttachedToWindow uses this stored account rather than
        // reading settings again.
        currentAccount = FenixApp.settings.currentAccount
        subscriptions = CompositeSubscription()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If columnStore.get emits more than once, populate runs for each emission and rebuilds
        // the tabs every time.
        val data = Observable.just(currentAccount.id)
                .flatMap { columnStore.get(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { Timber.d(it, "Cannot retrieve columns") }
                .onErrorReturn { emptyList() }
        data.subscribe(this::populate).addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear unsubscribes but leaves the CompositeSubscription usable, so a later re-attach can
        // add a new subscription to it.
        subscriptions.clear()
    }

    private fun populate(columns : List<Column>) {
        Timber.d("Populate columns tabs")
        // Tabs are removed before the visibility check, so a hidden view ends up with no tabs at
        // all.
        removeAllTabs()
        if (!isNotVisible) {
            // Up to 7 columns share the width as fixed tabs (for example, 5 columns give 5 fixed
            // tabs); 8 or more switch to scrolling tabs.
            tabMode = if (columns.size <= 7) MODE_FIXED else MODE_SCROLLABLE
            columns.forEach {
                newTab()
                        .setIcon(it.type.icon)
                        .also { addTab(it) }
            }
        }
    }
}
