/*
 * Shows several groups of filters as one flat RecyclerView list with a footer row at the end. Each
 * position is mapped to a group and an offset inside it by walking the groups and summing their
 * sizes, and that group supplies the view type, the binding and the Filter.
 */
package it.tallarel.android.fenix2.filters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import it.tallarel.android.fenix2.R

class FilterAdapter : RecyclerView.Adapter<FilterViewHolder>() {

    private val groups = mutableListOf<Group>()

    internal fun addGroup(group: Group) {
        groups.add(group)
        notifyDataSetChanged()
    }

    /**
     * Example: groups of 2 and 3 give 6 items. Position 3 is past the first group (3 ≥ 2), so it
     * is index 1 of the second group, and position 5 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) return R.layout.view_filter_footer
        var partialSize = 0
        groups.forEach { group ->
            if (position < group.size() + partialSize)  return group.getType(position - partialSize)
            partialSize += group.size()
        }
        return -1
    }

    override fun getItemCount(): Int {
        var accumulator = 0
        groups.forEach {
            accumulator += it.size()
        }
        // one extra item for the footer
        accumulator++

        return accumulator
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) =
            Group.createViewHolder(LayoutInflater.from(parent?.context), parent, viewType)

    override fun onBindViewHolder(holder: FilterViewHolder?, position: Int) {
        if (position == itemCount -1) return
        var partialSize = 0
        groups.forEach { group ->
            if (position < group.size() + partialSize) {
                group.bind(holder, position - partialSize)
                return
            }
            partialSize += group.size()
        }
    }

    /**
     * Returns null for the footer or for any position beyond the groups.
     */
    operator fun get(position: Int): Filter? {
        var partialSize = 0
        groups.forEach { group ->
            if (position < group.size() + partialSize) {
                return group.get(position - partialSize)
            }
            partialSize += group.size()
        }
        return null
    }
}
