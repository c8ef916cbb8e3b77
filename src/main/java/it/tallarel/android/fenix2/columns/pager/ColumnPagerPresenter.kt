/*
 * Loads the current account's columns off the main thread and passes them to a View on the main
 * thread. start reads the column store on the io scheduler. It logs any failure and shows an empty
 * list in its place. The subscription is added to the inherited subscriptions.
 */
package it.tallarel.android.fenix2.columns.pager

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ColumnPagerPresenter(
        private val view: View
) : Presenter() {

    private val columnStore = FenixApp.database.columnStore
    private val currentAccount = FenixApp.settings.currentAccount

    override fun start() {
        super.start()
        Observable.just(currentAccount.id)
                .flatMap { columnStore.get(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { Timber.d(it, "Cannot retrieve columns") }
                .onErrorReturn { listOf() }
                .subscribe { view.showColumns(it) }
                .addTo(subscriptions)
    }

    interface View {

        fun showColumns(columns: List<Column>)

    }

}
