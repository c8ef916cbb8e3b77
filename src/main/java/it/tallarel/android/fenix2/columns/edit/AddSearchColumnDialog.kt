/*
 * Shows a dialog where the user either types a search query or picks one of the account's saved
 * searches, and hands the chosen text to clickListener before closing. Saved searches are fetched
 * on the io scheduler when the dialog is built and added to the list adapter on the main thread.
 * That load is kept in a subscription set that is cancelled in onDestroy. If clickListener is not
 * set before the user acts, a choice simply closes the dialog.
 */
package it.tallarel.android.fenix2.columns.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class AddSearchColumnDialog : DialogFragment() {

    /**
     * Receives the chosen query; while null, the typed or picked text is dropped but the dialog
     * still dismisses.
     */
    var clickListener: ((query: String) -> Unit)? = null

    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * Holds the saved-search load so onDestroy can cancel it and no result reaches the adapter
     * after the fragment is destroyed.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_search_column, null)
        val queryView = rootView.findViewById<EditText>(R.id.query)
        val addButton = rootView.findViewById<Button>(R.id.add)
        val listView = rootView.findViewById<ListView>(R.id.list)
        val title = rootView.findViewById<TextView>(R.id.title)

        title.setText(R.string.add_search_column)
        addButton.setOnClickListener {
            // An empty field does nothing and keeps the dialog open; whitespace counts as text, so
            // "  " is passed on unchanged.
            if (queryView.text.length > 0) {
                clickListener?.invoke(queryView.text.toString())
                dismiss()
            }
        }

        val adapter = AddSearchAdapter(activity)
        listView.adapter = adapter
        listView.setOnItemClickListener { adapterView, view, position, id ->
            clickListener?.invoke(adapter.getItem(position).query)
            dismiss()
        }

        // defer delays the blocking getSavedSearches call until subscription, so it runs on the io
        // scheduler rather than the thread building the dialog; a failure is only logged and the
        // list stays empty.
        Observable.defer({ Observable.just(twitterClient.getSavedSearches()) })
                .subscribeOn(Schedulers.io())
                .doOnNext { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { adapter.addAll(it) },
                        { Timber.e(it, "Cannot retrieve saved searches") })
                .addTo(subscriptions)

        return AlertDialog.Builder(activity)
                .setView(rootView)
                .setNegativeButton(R.string.cancel, { dialog, id -> })
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

    /**
     * Starts with an empty list that the saved-search load fills with addAll; rows are inflated in
     * newView.
     */
    class AddSearchAdapter(context: Context)
        : BindableListAdapter<SavedSearch>(context, 0, ArrayList<SavedSearch>()) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        /**
         * Casts the row root to TextView, so item_simple_text must have a TextView as its root.
         */
        override fun bindView(item: SavedSearch, position: Int, view: View) {
            (view as TextView).setText(item.query)
        }
    }
}
