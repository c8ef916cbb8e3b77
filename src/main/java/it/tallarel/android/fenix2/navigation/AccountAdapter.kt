/*
 * Shows one row per account from account_spinner_row. The base ListAdapter, given the accounts
 * list, asks rowLayout for the layout and onCreateViewHolder for a holder, then calls bindTo with
 * each row's account.
 */
package it.tallarel.android.fenix2.navigation

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.ListAdapter

/**
 * The drawer's account switcher rows: avatar, name and screen name.
 */
class AccountAdapter(accounts: List<Account>) : ListAdapter<Account, AccountAdapter.ViewHolder>(accounts) {

    override fun rowLayout(viewType: Int) = R.layout.account_spinner_row

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int) = ViewHolder(view)

    class ViewHolder(view: View) : ListAdapter.ViewHolder<Account>(view) {
        // The views are looked up once, when the holder is made, so bindTo only sets values on
        // rows that are reused.
        private val profileImage: AvatarView = view.findViewById(R.id.profileImage)
        private val name: TextView = view.findViewById(R.id.username)
        private val screenName: TextView = view.findViewById(R.id.userScreenName)

        override fun bindTo(value: Account) {
            Glide.with(itemView.context).load(value.profileImageUrl).into(profileImage)
            name.text = value.name
            // A screen name of jack shows as @jack; the @ is added here and is not part of the
            // stored value.
            screenName.text = "@${value.screenName}"
        }
    }
}
