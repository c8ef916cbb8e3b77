/*
 * Manages one titled section of search suggestions inside a SearchSuggestionAdapter. Positions are
 * relative to the group. Position 0 is the title, the next rows are suggestions, and while
 * collapsed a final expander row follows. getType turns a position into a layout id, which also
 * serves as the view type, and bind fills the view for that type. Construction and update rebuild
 * the visible rows, and every change that affects the rows notifies the adapter so it can re-query
 * size and types.
 */
package it.tallarel.android.fenix2.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

internal class Group(private val title: String, private var items: List<Suggestion>, private val adapter: SearchSuggestionAdapter) {

    companion object {
        private const val EXPANSION_THRESHOLD = 3

        /**
         * The view type is the layout resource id returned by getType, so it can be inflated
         * directly.
         */
        fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, viewType: Int): SuggestionViewHolder {
            return SuggestionViewHolder(layoutInflater.inflate(viewType, parent, false))
        }
    }

    private var isExpanded = false
    /**
     * Controls the title row's loading indicator on the next bind.
     */
    var isLoading = true
    var isVisible = true

    private val onScreenItems = mutableListOf<Suggestion>()

    init {
        updateOnScreenItems()
        // Runs after the visible rows are built, so the group is registered with its initial rows
        // already in place.
        adapter.addGroup(this)
    }

    private fun updateOnScreenItems() {
        onScreenItems.clear()
        // For example, 5 items collapse to the first 3 with size 5, while 2 items stay expanded
        // with size 3.
        if (items.size > EXPANSION_THRESHOLD) {
            isExpanded = false
            onScreenItems.addAll(items.subList(0, EXPANSION_THRESHOLD))
        } else {
            isExpanded = true
            onScreenItems.addAll(items)
        }
    }

    // One extra row for the title, plus one for the expander while collapsed
    fun size(): Int {
        return if (isExpanded) onScreenItems.size + 1 else onScreenItems.size + 2
    }

    fun update(newItems: List<Suggestion>) {
        items = newItems
        updateOnScreenItems()
        adapter.notifyDataSetChanged()
    }

    fun hide() {
        isVisible = false
        adapter.notifyDataSetChanged()
    }

    fun bind(viewHolder: SuggestionViewHolder?, position: Int) {
        when (getType(position)) {
            R.layout.view_search_suggestion_title -> {
                val title: TextView? = viewHolder?.itemView?.findViewById(R.id.text)
                val loading: View? = viewHolder?.itemView?.findViewById(R.id.loading)
                title?.text = this.title
                loading?.visible(isLoading)
            }

            R.layout.view_search_suggestion -> {
                val icon: ImageView? = viewHolder?.itemView?.findViewById(R.id.icon)
                val label: TextView? = viewHolder?.itemView?.findViewById(R.id.text)
                val action: ImageButton? = viewHolder?.itemView?.findViewById(R.id.action)
                // Position 1 maps to items[0] because position 0 is the title.
                val item = items[position - 1]
                icon?.setImageResource(item.icon)
                label?.text = item.label
                label?.setOnClickListener { item.onClick() }
                // The secondary button appears only for suggestions that define an action, and it
                // is hidden otherwise so that a recycled view does not keep an old listener
                // visible.
                if (item.onSecondaryAction != null) {
                    action?.visible()
                    action?.setOnClickListener { item.onSecondaryAction?.invoke() }
                } else {
                    action?.gone()
                }
            }

            R.layout.view_search_suggestion_expander -> {
                viewHolder?.itemView?.setOnClickListener {
                    // After the expander is clicked, all items are shown and size() drops the
                    // expander row.
                    isExpanded = true
                    onScreenItems.clear()
                    onScreenItems.addAll(items)
                    adapter.notifyDataSetChanged()
                }
            }

            R.layout.view_search_suggestion_choose_location -> {
                val setLocation: Button? = viewHolder?.itemView?.findViewById(R.id.setTrendsLocation)
                val item = items[position - 1] as ChooseLocationSuggestion
                setLocation?.setOnClickListener { item.onChooseLocation() }
            }

            else -> throw NotImplementedError("Invalid view type")
        }
    }

    fun isExpander(position: Int): Boolean {
        // With 5 items collapsed, size() is 5, so position 4 is the expander.
        return !isExpanded && position == size() - 1
    }

    fun getType(position: Int): Int {
        return when {
            // Title is checked first, so items is never indexed with -1.
            position == 0 ->  R.layout.view_search_suggestion_title
            items[position - 1] is ChooseLocationSuggestion -> R.layout.view_search_suggestion_choose_location
            isExpander(position) -> R.layout.view_search_suggestion_expander
            else -> R.layout.view_search_suggestion
        }
    }
}
