/*
 * Offers every column type in a list dialog. Each row is a simple text view whose localized label
 * is chosen by the type.
 */
package it.tallarel.android.fenix2.columns.edit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class AddColumnDialog : BaseListDialog<Column.Type>() {

    override fun initAdapter(): AddColumnAdapter {
        // Items follow the enum's declaration order, so the dialog lists column types in that
        // order.
        val items = Column.Type.values().asList()
        return AddColumnAdapter(activity, items)
    }

    override fun getTitle(): String = resources.getString(R.string.add_new_column)

    class AddColumnAdapter(context: Context, items: List<Column.Type>) : BindableListAdapter<Column.Type>(context, 0, items) {

        // Every position inflates the same text layout, which bindView then casts to TextView.
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(item: Column.Type?, position: Int, view: View?) {
            // A null item leaves the view untouched, keeping whatever text it had before.
            item?.let {
                (view as TextView).setText(getLabel(item))
            }
        }

        // This returns a string resource id and covers each type without an else, so a new
        // Column.Type will not compile until it gets a label here.
        private fun getLabel(type: Column.Type) = when (type) {
            Column.Type.TIMELINE -> R.string.timeline
            Column.Type.MENTIONS -> R.string.mentions
            Column.Type.ACTIVITY -> R.string.activity
            Column.Type.LIKES -> R.string.likes
            Column.Type.LIST -> R.string.list
            Column.Type.SEARCH -> R.string.search
            Column.Type.MESSAGES -> R.string.messages
            Column.Type.FAVORITE_USERS -> R.string.favorites
        }
    }

}
