/*
 * Binds a mention by passing its tweet to the row's TweetView, then expands or collapses it; the
 * item view must be a TweetView or the casts throw.
 */
package it.tallarel.android.fenix2.columns.activity

import android.view.View

import it.tallarel.android.fenix2.tweet.TweetView

class MentionViewHolder(itemView: View) : InteractionViewHolder(itemView) {

    override fun hasWideContent(): Boolean = (itemView as TweetView).hasWideContent()

    override fun bindTo(interaction: AccountInteraction, expanded: Boolean) {
        interaction as AccountInteraction.Mention
        val tweet = interaction.mention
        val view = itemView as TweetView
        view.bindTo(tweet)
        if (expanded) {
            view.expand()
        } else {
            view.collapse()
        }
    }
}
