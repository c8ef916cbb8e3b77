/*
 * Runs two query chains from start: one for the account list, and one that joins the columns and
 * their unread counts with the Twitter lists and saved searches of the current account. Both
 * chains run on the IO scheduler and deliver on the main thread, and both go into the Presenter's
 * subscriptions. The account id is read once per start, so the queries keep using that id until
 * start runs again.
 */
package it.tallarel.android.fenix2.navigation

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Feeds the drawer: the accounts, and the current account's columns, lists and saved searches.
 * Each store query emits again when its table changes, and the view is updated each time.
 */
class NavigationPresenter(private val view: View) : Presenter() {

    private val database = FenixApp.database
    private val settings = FenixApp.settings

    override fun start() {
        super.start()
        val accountId = settings.currentAccountId

        database.accountStore.get()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showAccounts(it, accountId) }, { Timber.e(it, "Cannot retrieve accounts") })
                .addTo(subscriptions)

        // Unread counts are read along with the columns, so a changed last-read id refreshes them.
        val columns = database.columnStore.get(accountId)
                .map { columns ->
                    columns.map { it to database.tweetStore.getUnreadCount(it.id, it.accountId, it.lastReadId) }
                }
        // combineLatest waits until each of the three sources has emitted once, then builds a
        // fresh Navigation whenever any one of them emits again; an error from any source ends the
        // chain and is only logged.
        Observable.combineLatest(columns,
                database.twitterLists.get(accountId),
                database.savedSearches.get(accountId),
                ::Navigation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showColumns(it) }, { Timber.e(it, "Cannot retrieve navigation") })
                .addTo(subscriptions)
    }

    /**
     * Stores the account as the current one; the view then restarts on it.
     */
    fun switchToAccount(account: Account) {
        // The id is stored before the view restarts, so anything that reads settings after the
        // restart sees the new account.
        settings.currentAccountId = account.id
        view.restart()
    }

    interface View {

        fun showColumns(navigation: Navigation)

        fun showAccounts(accounts: List<Account>, currentAccountId: Long)

        fun restart()
    }
}
