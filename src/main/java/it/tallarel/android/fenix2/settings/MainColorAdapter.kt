/*
 * Shows color strings as swatches in a RecyclerView and checks the row whose index equals
 * currentSelection. A tapped row's position is reported through onSelected. The selection is fixed
 * at construction, so the check mark moves only if a new adapter is built.
 */
package it.tallarel.android.fenix2.settings

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

class MainColorAdapter(
        items: List<String>,
        private val currentSelection: Int,
        private val onSelected: (Int) -> (Unit)
) : ListAdapter<String, MainColorAdapter.ViewHolder>(items) {

    override fun rowLayout(viewType: Int): Int = R.layout.main_color_preview

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ViewHolder =
            ViewHolder(view).also { holder ->
                holder.itemView.setOnClickListener {
                    // The position is read at click time instead of being captured at bind, so a
                    // recycled holder reports the row it currently shows.
                    onSelected(holder.adapterPosition)
                }
            }

    override fun bindViewHolder(holder: ViewHolder, position: Int, item: String) {
        // Only the row whose position equals currentSelection is checked. For example, with
        // currentSelection 2, only the third swatch shows the check.
        holder.bindTo(item, currentSelection == position)
    }

    class ViewHolder(view: View) : ListAdapter.ViewHolder<String>(view) {

        private val colorPreview = view.findViewById<View>(R.id.color_preview)
        private val check = view.findViewById<View>(R.id.check)

        fun bindTo(value: String, checked: Boolean) {
            (colorPreview.background as GradientDrawable).setColor(Color.parseColor(value))
            if (checked) check.visible() else check.gone()
        }

        override fun bindTo(value: String) {
        }
    }
}
