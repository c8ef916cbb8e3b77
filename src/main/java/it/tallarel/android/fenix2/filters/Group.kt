/*
 * One titled section of the filter list that registers with the shared adapter when built and
 * answers in local positions: 0 is the header row and 1..n are its filters. The adapter asks it
 * for size, view type and binding, and update swaps the filters and redraws everything.
 */
package it.tallarel.android.fenix2.filters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.R

internal class Group(
        private val title: String,
        private var items: List<Filter>,
        private val adapter: FilterAdapter,
        private val onDelete: (RecyclerView.ViewHolder) -> Unit
) {

    init {
        adapter.addGroup(this)
    }

    /**
     * An empty group shows no header either, while three filters give four rows.
     */
    fun size() = if (items.isEmpty()) {
        0
    } else {
        items.size + 1
    }

    fun update(newItems: List<Filter>) {
        items = newItems
        adapter.notifyDataSetChanged()
    }

    /**
     * Position 2 binds items[1], the second filter; the delete button passes the holder rather
     * than the filter, so the position is resolved only when clicked.
     */
    fun bind(viewHolder: FilterViewHolder?, position: Int) {
        if (position == 0) {
            (viewHolder?.itemView?.findViewById(R.id.text) as TextView?)?.text = title
        } else {
            val icon = viewHolder?.itemView?.findViewById(R.id.icon) as ImageView?
            val text = viewHolder?.itemView?.findViewById(R.id.text) as TextView?
            val delete = viewHolder?.itemView?.findViewById(R.id.delete) as View?
            items[position - 1].let {
                icon?.setImageResource(R.drawable.ic_filter)
                text?.text = it.toString()
                delete?.setOnClickListener {
                    viewHolder?.let(onDelete)
                }
            }
        }
    }

    /**
     * The layout id doubles as the view type, which createViewHolder inflates directly.
     */
    fun getType(position: Int) = if (position == 0) {
        R.layout.view_filter_group_title
    } else {
        R.layout.view_filter
    }

    /**
     * Valid only for item positions 1..n, since position 0 is the header.
     */
    operator fun get(position: Int) = items[position - 1]

    companion object {
        fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, viewType: Int) =
                FilterViewHolder(viewType, layoutInflater.inflate(viewType, parent, false))
    }
}
