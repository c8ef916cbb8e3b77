/*
 * Adapts a replaceable list of users to rows inflated from view_user_suggestion_row, each bound as
 * a UserView.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.utils.adapter.BindableAdapter

class UserSuggestionAdapter(context: Context?) : BindableAdapter<User>(context) {

    /**
     * getItem, getCount, getItemId and get all read this list, so assigning a new list changes
     * every position at once.
     */
    var users: List<User> = emptyList()

    override fun getItem(position: Int): User = users[position]

    override fun getCount(): Int = users.size

    /**
     * The user's id doubles as the row id.
     */
    override fun getItemId(position: Int): Long = users[position].id

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
        return inflater.inflate(R.layout.view_user_suggestion_row, container, false)
    }

    /**
     * The cast needs the inflated layout's root to be a UserView. A null item leaves the row
     * unbound.
     */
    override fun bindView(item: User?, position: Int, view: View?) {
        if (item != null) {
            (view as UserView).bindTo(item)
        }
    }

    operator fun get(position: Int) = users[position]
}
