/*
 * Presenter that lets the user add, reorder and remove one account's columns, writing each change
 * straight to the columns store. start watches the store for the account's columns and sends each
 * emission to the View on the main thread. List and search columns need extra input, so addColumn
 * asks the View to choose one, and the choice returns through addListColumn or addSearchColumn.
 * Each new column is then fetched once in the background so it gets content and a last-read id,
 * and the changed flag records that something was edited.
 */
package it.tallarel.android.fenix2.columns.edit

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.sync.FavoriteUsersUpdater
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ColumnEditor(private val account: Account,
                   private val columnsStore: ColumnsStore,
                   private val view: View) : Presenter() {

    private val tweetStore = FenixApp.database.tweetStore
    private val mentions = FenixApp.database.mentions
    private val favoriteUsers = FenixApp.database.favoriteUsers
    private val userStore = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private val filters = FenixApp.database.filters

    /**
     * Set by every call that writes to the store; addColumn for LIST or SEARCH leaves it alone
     * until the matching add method runs.
     */
    var changed: Boolean = false

    override fun start() {
        super.start()
        // Each emission replaces the whole list shown by the View.
        columnsStore.get(account.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showColumns(it) }
                .addTo(subscriptions)
    }

    fun addColumn(type: Column.Type) {
        when (type) {
            Column.Type.LIST -> view.selectList()
            Column.Type.SEARCH -> view.selectSearch()
            else -> {
                val column = Column(
                        type = type,
                        accountId = account.id)
                val columnId = columnsStore.addColumn(column)
                // The id returned by the store is copied in so the sync can save the last-read id
                // against the stored row.
                syncColumn(column.copy(id = columnId))
                changed = true
            }
        }
    }

    fun addListColumn(list: TwitterList) {
        val column = Column(
                type = Column.Type.LIST,
                accountId = account.id,
                listId = list.id,
                query = list.name)
        val columnId = columnsStore.addColumn(column)
        syncColumn(column.copy(id = columnId))
        changed = true
    }

    fun addSearchColumn(query: String) {
        val column = Column(
                type = Column.Type.SEARCH,
                accountId = account.id,
                query = query)
        val columnId = columnsStore.addColumn(column)
        syncColumn(column.copy(id = columnId))
        changed = true
    }

    /**
     * positions is the full reordered list for the account, not only the moved entries.
     */
    fun updatePositions(positions: List<Column>) {
        columnsStore.updatePositions(account.id, positions)
        changed = true
    }

    /**
     * The caller passes the positions that remain after removal, so the store can delete and
     * renumber in one call.
     */
    fun removeColumn(column: Column, updatedPositions: List<Column>) {
        columnsStore.removeColumn(account.id, column, updatedPositions)
        changed = true
    }

    private fun syncColumn(column: Column) {
        // Runs on the io scheduler with no error handler; the subscription is not added to
        // subscriptions.
        Observable.defer {
            // Mentions and favourite-user columns use their own updaters; every other type goes to
            // ColumnUpdater.create, which is given the column itself.
            val updater: Updater<Long> = when (column.type) {
                Column.Type.MENTIONS ->
                    MentionsUpdater(twitterClient, mentions, userStore, filters)
                Column.Type.FAVORITE_USERS ->
                    FavoriteUsersUpdater(twitterClient, favoriteUsers, userStore, filters)
                else ->
                    ColumnUpdater.create(column, twitterClient, tweetStore, userStore, filters)
            }

            val result = updater.update()
            // A null result leaves the stored last-read id untouched.
            result.result?.let { columnsStore.updateLastReadId(column, it) }
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * selectList and selectSearch let addColumn defer LIST and SEARCH columns until a list or a
     * query is chosen.
     */
    interface View {
        fun showColumns(columns: List<Column>)
        fun selectList()
        fun selectSearch()
    }
}
