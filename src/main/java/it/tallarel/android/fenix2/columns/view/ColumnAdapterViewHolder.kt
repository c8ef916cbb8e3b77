/*
 * Holds one TweetView row, binds a tweet into it, then shows it expanded or collapsed to match the
 * adapter's single expanded position.
 */
package it.tallarel.android.fenix2.columns.view

import android.support.v7.widget.RecyclerView
import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetView

class ColumnAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  fun bindTo(tweet: Tweet, isExpanded: Boolean) {
    val view = itemView as TweetView
    view.bindTo(tweet)
    if (isExpanded) view.expand()
    else view.collapse()
  }
}
