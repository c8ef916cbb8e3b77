/*
 * Binds one row of the column edit list: the icon and label come from the Column, a drag handle
 * starts a reorder on touch, and a delete button removes the row. Both actions pass the holder
 * itself to callbacks from the adapter, so the owner can read the holder's current position when
 * the event happens.
 */
package it.tallarel.android.fenix2.columns.edit

import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.MutableListAdapter

internal class ColumnViewHolder(view: View,
                                private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
                                private val onDelete: (RecyclerView.ViewHolder) -> Unit
) : MutableListAdapter.ViewHolder<Column>(view) {

    private val columnName: TextView = view.findViewById(R.id.column_name)
    private val columnIcon: ImageView = view.findViewById(R.id.column_icon)
    private val dragHandler = view.findViewById<View>(R.id.drag_handler)
    private val delete = view.findViewById<View>(R.id.delete)

    override fun bindTo(value: Column) {
        columnIcon.setImageResource(value.type.icon)
        columnName.setText(value.getLabel(itemView.context))
        // Listeners are set again on every bind, replacing those left from an earlier row that
        // reused this holder.
        dragHandler.setOnTouchListener { v, event ->
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                onStartDrag(this@ColumnViewHolder)
            }
            false
        }
        delete.setOnClickListener { onDelete(this@ColumnViewHolder) }
    }
}
