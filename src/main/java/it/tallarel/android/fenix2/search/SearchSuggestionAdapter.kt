/*
 * Flattens a list of suggestion groups into one RecyclerView list. Only visible groups count, and
 * they are laid end to end. Each position is mapped to a group and an offset inside it, and that
 * group then supplies the view type or binds the row.
 */
package it.tallarel.android.fenix2.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

internal class SearchSuggestionAdapter : RecyclerView.Adapter<SuggestionViewHolder>() {

    private val groups = ArrayList<Group>()

    fun addGroup(group: Group) {
        groups.add(group)
        // The whole list is refreshed, since every later position may shift.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // With visible groups of sizes 2 and 3, position 3 passes the first group, so partialSize
        // becomes 2, and the second group is asked for offset 1.
        var partialSize = 0
        groups.filter { it.isVisible }.forEach {
            if (position < partialSize + it.size()) {
                return it.getType(position - partialSize)
            }
            partialSize += it.size()
        }

        // Should never happen
        return -1
    }

    override fun getItemCount(): Int = groups.filter { it.isVisible }.sumBy { it.size() }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): SuggestionViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        // Inflation is handed to Group by view type.
        return Group.createViewHolder(inflater, parent, viewType)
    }

    /**
     * This uses the same walk as getItemViewType, and a position past the visible total binds
     * nothing.
     */
    override fun onBindViewHolder(holder: SuggestionViewHolder?, position: Int) {
        var partialSize = 0
        groups.filter { it.isVisible }.forEach {
            if (position < partialSize + it.size()) {
                it.bind(holder, position - partialSize)
                return
            }
            partialSize += it.size()
        }
    }
}
