/*
 * Shows the user's Twitter lists in a list dialog. The adapter starts empty and is filled once the
 * lists load. onCreateDialog runs the fetch on the IO scheduler and delivers results on the main
 * thread. onDestroy cancels the subscription, so no result reaches a destroyed dialog.
 */
package it.tallarel.android.fenix2.columns.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class AddListColumnDialog : BaseListDialog<TwitterList>() {

    /**
     * The client is taken from the app-wide api holder when the dialog is constructed.
     */
    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * This holds the fetch subscription so that onDestroy can cancel it.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // defer postpones the blocking getLists call until subscription, so it runs on the IO
        // thread and not on the caller's thread.
        Observable.defer { Observable.just(twitterClient.getLists()) }
                .subscribeOn(Schedulers.io())
                .doOnNext {
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // If adapter is null at this point, the loaded lists are dropped.
                    adapter?.addAll(it)
                }, {
                    // Failures are only logged, and the adapter stays empty.
                    Timber.e(it, "Cannot retrieve twitter lists")
                })
                .addTo(subscriptions)
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing means a fetch still in flight never calls addAll after teardown.
        subscriptions.unsubscribe()
    }

    override fun initAdapter(): AddListAdapter = AddListAdapter(activity)

    override fun getTitle(): String = resources.getString(R.string.add_list_column)

    override fun getEmptyLabel(): String = getString(R.string.no_lists)

    /**
     * This starts from an empty mutable list that the fetch later fills through addAll.
     */
    class AddListAdapter(context: Context) : BindableListAdapter<TwitterList>(context, 0, ArrayList()) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View? {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(item: TwitterList, position: Int, view: View) {
            (view as TextView).setText(item.name)
        }

    }
}
