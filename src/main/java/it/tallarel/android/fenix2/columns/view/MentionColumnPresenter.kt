/*
 * Presenter for the mentions column, with the same flow as the favorites presenter but fed by the
 * base class's mentions store and a MentionsUpdater. start restores the column's saved last-read
 * id into the view and shows the account's mentions as tweets. Each refresh runs the updater on
 * the io scheduler and ends refresh on the main thread. Scroll-idle events save the view's
 * last-read id to the column store.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MentionColumnPresenter(column: Column, view: ColumnPresenter.View) : ColumnPresenter(column, view) {

    private var loadingMore = false
    /**
     * Built from the base presenter's client, mentions store, user store and filters; updated
     * mentions reach the view through the mentions.get stream in start.
     */
    private val columnUpdater = MentionsUpdater(twitterClient, mentions, userStore, filters)

    override fun start() {
        super.start()
        columnStore.getColumn(column.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("-> GOT COLUMN $it")
                    // A null lastReadId means nothing is stored yet, so the view position is not
                    // moved.
                    if (it.lastReadId != null)
                        view.updateLastRead(it.lastReadId)
                })
                .addTo(subscriptions)

        mentions.get(currentAccount.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showTweets(it) })
                .addTo(subscriptions)

        // A throw from update() is logged and the refresh finishes; this subscription keeps
        // handling later refreshes.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext {
                    // Only Exception subclasses are caught; any other Throwable goes to the error
                    // handler below and ends this refresh subscription.
                    try {
                        columnUpdater.update()
                    } catch (error: Exception) {
                        Timber.e(error, "There was a fatal error when updating mentions $column")
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.refreshFinished()
                },
                        { error ->
                            view.refreshFinished()
                            Timber.e(error, "There was a fatal error when updating mentions $column")
                        }
                )
                .addTo(subscriptions)

        // Runs saveLastRead on io, so the view is queried and the store written from a background
        // thread.
        view.scrollIdle()
                .observeOn(Schedulers.io())
                .subscribe { saveLastRead() }
                .addTo(subscriptions)
    }

    override fun loadMore() {
        loadingMore = false
    }

    override fun saveLastRead() {
        var updatedLastRead = view.lastRead()
        // No write happens when the view reports no position.
        if (updatedLastRead != null) {
            Timber.d("SAVING LAST READ $updatedLastRead")
            columnStore.updateLastReadId(column, updatedLastRead)
        }
    }

    override fun getLastRead(): Long? {
        return columnStore.getLastReadId(column)
    }
}
