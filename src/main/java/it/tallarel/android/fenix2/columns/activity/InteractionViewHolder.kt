/*
 * Common base for interaction rows, letting an adapter query wide content and bind any interaction
 * with an expanded flag.
 */
package it.tallarel.android.fenix2.columns.activity

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class InteractionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun hasWideContent(): Boolean
    abstract fun bindTo(interaction: AccountInteraction, expanded: Boolean)
}
