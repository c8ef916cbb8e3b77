/*
 * Adapter for the column edit list that inflates view_edit_column for every row and passes its
 * drag and delete callbacks on to each ColumnViewHolder.
 */
package it.tallarel.android.fenix2.columns.edit

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.MutableListAdapter

internal class EditColumnAdapter(private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
                                 private val onDelete: (RecyclerView.ViewHolder) -> Unit
) : MutableListAdapter<Column, ColumnViewHolder>() {

    /**
     * Every viewType uses the same layout.
     */
    override fun rowLayout(viewType: Int): Int = R.layout.view_edit_column

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ColumnViewHolder {
        return ColumnViewHolder(view, onStartDrag, onDelete)
    }
}
