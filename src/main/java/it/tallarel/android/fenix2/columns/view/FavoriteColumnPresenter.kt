/*
 * Presenter for a column that shows the timeline of favorite users. Its init builds a
 * FavoriteUsersUpdater from the base presenter's client, user store and filters. start then wires
 * four streams into the shared subscriptions: the column's stored last-read id is restored into
 * the view, and the account's favorite timeline is shown as tweets. Refresh events run the updater
 * on the io scheduler, and refresh is ended on the main thread. Scroll-idle events save the view's
 * last-read id back to the column store.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.sync.FavoriteUsersUpdater
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class FavoriteColumnPresenter(column: Column, view: ColumnPresenter.View) : ColumnPresenter(column, view) {

    private val favoriteUsers: FavoriteUsers
    private var loadingMore = false
    private val columnUpdater: FavoriteUsersUpdater

    init {
        favoriteUsers = FenixApp.database.favoriteUsers
        // The updater writes into the same favoriteUsers store that start observes, so a
        // successful update reaches the view through the getTimeline stream rather than through
        // the refresh callback.
        columnUpdater = FavoriteUsersUpdater(twitterClient, favoriteUsers, userStore, filters)
    }

    override fun start() {
        super.start()
        columnStore.getColumn(column.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("-> GOT COLUMN $it")
                    // A null lastReadId means nothing has been saved yet, so the view keeps its
                    // current position.
                    if (it.lastReadId != null)
                        view.updateLastRead(it.lastReadId)
                })
                .addTo(subscriptions)

        favoriteUsers.getTimeline(currentAccount.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showTweets(it) })
                .addTo(subscriptions)

        // update() runs on the io scheduler per refresh event. If it throws, the error is logged
        // and the refresh finishes; later refresh events are still observed.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext {
                    // Only Exception subclasses are caught here; any other Throwable reaches the
                    // error handler below and ends this refresh subscription.
                    try {
                        columnUpdater.update()
                    } catch (error: Exception) {
                        Timber.e(error, "There was a fatal error when updating favorite timeline $column")
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.refreshFinished()
                },
                        { error ->
                            view.refreshFinished()
                            Timber.e(error, "There was a fatal error when updating favorite timeline $column")
                        }
                )
                .addTo(subscriptions)

        // Switching to io keeps the store write off the main thread, so view.lastRead() in
        // saveLastRead is called from the io thread.
        view.scrollIdle()
                .observeOn(Schedulers.io())
                .subscribe { saveLastRead() }
                .addTo(subscriptions)
    }

    override fun loadMore() {
        loadingMore = false
    }

    override fun saveLastRead() {
        // A null position skips the write and leaves the stored last-read id unchanged.
        var updatedLastRead = view.lastRead()
        if (updatedLastRead != null) {
            Timber.d("SAVING LAST READ $updatedLastRead")
            columnStore.updateLastReadId(column, updatedLastRead)
        }
    }

    override fun getLastRead(): Long? {
        // Returns the id stored in the column store, not the view's current position.
        return columnStore.getLastReadId(column)
    }
}
