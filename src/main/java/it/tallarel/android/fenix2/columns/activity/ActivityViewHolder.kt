/*
 * Binds one follow, like or retweet activity into a row. It shows the source user's name, screen
 * name and avatar, and picks both an icon and a label string from the activity type. The activity
 * text view appears only when the activity carries text. The view type given at construction
 * decides whether the row reports wide content.
 */
package it.tallarel.android.fenix2.columns.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

/**
 * viewType is the layout resource the row was inflated from, and it is compared against the wide
 * row layout.
 */
class ActivityViewHolder(itemView: View, private val viewType: Int) : InteractionViewHolder(itemView) {

    val avatar: ImageView = itemView.findViewById(R.id.profile_image)
    private val icon: ImageView = itemView.findViewById(R.id.activity_icon)
    private val userScreenName: TextView = itemView.findViewById(R.id.user_screen_name)
    private val username: TextView = itemView.findViewById(R.id.username)
    private val label: TextView = itemView.findViewById(R.id.activity_label)
    private val text: TextView = itemView.findViewById(R.id.activity_text)

    override fun hasWideContent(): Boolean = viewType == R.layout.view_activity_row_wide

    override fun bindTo(interaction: AccountInteraction, expanded: Boolean) {
        // This cast throws ClassCastException for any other interaction, so the adapter must pair
        // this holder only with activity items.
        interaction as AccountInteraction.Activity
        val activity = interaction.activity
        username.text = activity.source.name
        userScreenName.text = "@${activity.source.screenName}"
        activity.source.showProfileImage(itemView.context, avatar)
        label.text = activity.type.name
        // This when covers every Type without an else, so adding a type stops compilation until
        // both this icon mapping and the label mapping below handle it.
        val iconDrawable = when (activity.type) {
            Activity.Type.FOLLOW -> R.drawable.ic_follow
            Activity.Type.LIKE -> R.drawable.ic_like
            Activity.Type.RETWEET -> R.drawable.ic_retweet
        }
        icon.setImageResource(iconDrawable)
        val labelResId = when (activity.type) {
            Activity.Type.FOLLOW -> R.string.followed_you
            Activity.Type.LIKE -> R.string.liked_your_tweet
            Activity.Type.RETWEET -> R.string.retweeted_your_tweet
        }
        label.setText(labelResId)
        // Holders are recycled, so the text view is set to gone when there is no text rather than
        // left showing an earlier row's text.
        if (activity.text != null) {
            text.setText(activity.text)
            text.visible()
        } else {
            text.gone()
        }
    }

}
