/*
 * Only holders made for a filter row can be swiped; the footer and other view types cannot.
 */
package it.tallarel.android.fenix2.filters

import android.support.v7.widget.RecyclerView
import android.view.View

import it.tallarel.android.fenix2.R

open class FilterViewHolder(private val viewType: Int, itemView: View?) : RecyclerView.ViewHolder(itemView) {
    open fun isSwipable() = viewType == R.layout.view_filter
}
