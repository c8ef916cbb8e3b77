/*
 * Base for dialogs that show a list from an adapter supplied by a subclass, switching between the
 * list and an empty label as the adapter's data changes. onCreateDialog inflates the layout and
 * asks the subclass for the title, the empty label and the adapter. It then wires a data observer
 * and item clicks. A tap passes the position and item to clickListener and then closes the dialog.
 */
package it.tallarel.android.utils.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator

import it.tallarel.android.utils.R
import it.tallarel.android.utils.adapter.BindableListAdapter

abstract class BaseListDialog<T> : DialogFragment() {
    private var viewAnimator: ViewAnimator? = null
    protected var adapter: BindableListAdapter<T>? = null
    var clickListener: ((Int,T)->Unit)? = null

    /**
     * The dialog is dismissed even when there is no adapter, item or listener, so every tap closes
     * it.
     */
    fun onItemClick(position: Int) {
        adapter?.getItem(position)?.let {
            clickListener?.invoke(position, it)
        }
        dismiss()
    }

    open fun getTitle(): String? = null
    open fun getEmptyLabel(): String? = null

    open fun showCancelButton() = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(R.layout.dialog_base_list, null)

        val list = root.findViewById<ListView>(R.id.list)
        val title = root.findViewById<TextView>(R.id.title)
        val emptyView = root.findViewById<TextView>(R.id.emptyView)
        viewAnimator = root.findViewById(R.id.viewAnimator)

        emptyView.text = getEmptyLabel()

        val titleText = getTitle()
        if (titleText != null) {
            title.text = titleText
            title.visibility = View.VISIBLE
        } else title.visibility=View.GONE

        adapter = initAdapter()

        // Sets the right child before any change is notified, so an adapter that starts empty
        // shows the empty label at once.
        adapter?.let {
            adapterChange(it)
        }

        adapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                adapter?.let { adapterChange(it) }
            }
        })

        list.adapter = adapter

        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> onItemClick(position) }

        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(activity).setView(root)
        // The listener body is empty, but the dialog still closes, because AlertDialog buttons
        // dismiss on click.
        if (showCancelButton()) alertBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
        })

        return alertBuilder.create()
    }

    private fun adapterChange(adapter: BindableListAdapter<T>) {
        if (adapter.isEmpty)
            showEmptyView()
        else showList()
    }

    /**
     * Indexes 1 and 2 select children of the layout's ViewAnimator. Both calls do nothing until
     * onCreateDialog has set viewAnimator.
     */
    private fun showList() {
        viewAnimator?.displayedChild = 1
    }

    private fun showEmptyView() {
        viewAnimator?.displayedChild = 2
    }

    abstract fun initAdapter(): BindableListAdapter<T>
}
