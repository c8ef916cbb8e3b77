/*
 * Adapts users to rows by giving the row layout and wrapping each inflated row view in a
 * UserViewHolder.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.MutableListAdapter

class UserAdapter : MutableListAdapter<User, UserViewHolder>() {

    override fun rowLayout(viewType: Int): Int = R.layout.view_user_row

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): UserViewHolder
            = UserViewHolder(view)

}
