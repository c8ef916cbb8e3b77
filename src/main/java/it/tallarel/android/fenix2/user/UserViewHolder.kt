/*
 * Binds a user to a row. The row's item view must be a UserView, and tapping the row opens that
 * user's profile.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.fenix2.util.MutableListAdapter

class UserViewHolder(itemView: View): MutableListAdapter.ViewHolder<User>(itemView) {
  override fun bindTo(user: User) = with(itemView as UserView) {
    bindTo(user)
    setOnClickListener { UserProfileActivity.start(context, user) }
  }
}
