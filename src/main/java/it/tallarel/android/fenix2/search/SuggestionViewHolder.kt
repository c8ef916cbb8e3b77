package it.tallarel.android.fenix2.search

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * View holder for a single suggestion.
 *
 * @param itemView The root view of the suggestion item.
 */
internal class SuggestionViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)
