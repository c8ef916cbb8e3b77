/*
 * Shows user suggestions as rows of a list and hands a tapped user to the callback given to the
 * constructor. The base adapter takes the row layout from rowLayout and builds holders through
 * onCreateViewHolder. Each holder looks up its views once, and bindTo refills them whenever a row
 * shows another user.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

class UsersSuggestionAdapter(private val onSuggestionSelected: (User) -> Unit) : MutableListAdapter<User, UsersSuggestionAdapter.ViewHolder>() {

    override fun rowLayout(viewType: Int): Int = R.layout.view_compose_user_suggestion

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): UsersSuggestionAdapter.ViewHolder {
        val holder = ViewHolder(view)

        // The position is read when the click happens, not when the holder is created, because one
        // holder is reused for different rows over time.
        holder.itemView.setOnClickListener {
            onSuggestionSelected(get(holder.adapterPosition))
        }

        return holder
    }

    class ViewHolder(view: View) : MutableListAdapter.ViewHolder<User>(view) {
        private val profileImage = view.findViewById<ImageView>(R.id.profileImage)
        private val verified = view.findViewById<View>(R.id.verifiedBadge)
        private val name = view.findViewById<TextView>(R.id.username)
        private val userScreenName = view.findViewById<TextView>(R.id.userScreenName)

        override fun bindTo(value: User) {
            val context = itemView.context
            value.showProfileImage(context, profileImage)
            // The badge is set both ways on every bind, because a reused row could still show the
            // badge state of the last user it held.
            if (value.isVerified) visible(verified) else gone(verified)
            name.text = value.name
            userScreenName.text = "@${value.screenName}"
        }
    }
}
