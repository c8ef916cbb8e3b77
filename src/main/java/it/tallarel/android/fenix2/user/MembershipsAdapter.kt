/*
 * Binds membership entries to checkbox rows and writes each checkbox change back into the entry's
 * isMember flag, which is what the dialog later reads as the edited state.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.adapter.BindableListAdapter

internal class MembershipsAdapter(context: Context, val items: List<ManageUserListsDialog.ListMembership>)
    : BindableListAdapter<ManageUserListsDialog.ListMembership>(context, R.layout.view_list_membership_row, items) {

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.view_list_membership_row, container, false)
        val checkbox = view.findViewById(R.id.checkbox) as CheckBox
        // A tap anywhere on the row toggles the checkbox, which fires the listener set in
        // bindView.
        view.setOnClickListener {
            checkbox.isChecked = !checkbox.isChecked
        }
        return view
    }

    override fun bindView(item: ManageUserListsDialog.ListMembership, position: Int, view: View) {
        val labelView = view.findViewById(R.id.label) as TextView
        val checkbox = view.findViewById(R.id.checkbox) as CheckBox
        // The listener is replaced before isChecked is set, so on a recycled row the old listener
        // cannot write this item's state into a previous item.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            getItem(position).isMember = isChecked
        }

        labelView.text = item.list.name
        checkbox.isChecked = item.isMember
    }

}
