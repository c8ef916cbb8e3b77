/*
 * Binds each Account to an account_spinner_row view, with the profile image loaded through Glide,
 * the name, and the screen name prefixed with @. Item ids are account ids, so a selected id
 * identifies the account directly.
 */
package it.tallarel.android.fenix2.columns

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.adapter.BindableListAdapter

internal class SwitchAccountsAdapter(context: Context, items: List<Account>) : BindableListAdapter<Account>(context, R.layout.account_spinner_row, items) {

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
        // attachToRoot is false because the list itself adds the row to its parent.
        return inflater.inflate(R.layout.account_spinner_row, container, false)
    }

    override fun bindView(item: Account, position: Int, view: View) {
        // Views are looked up again on every bind, with no holder caching.
        val profileImage: ImageView = view.findViewById(R.id.profileImage)
        val name: TextView = view.findViewById(R.id.username)
        val screenName: TextView = view.findViewById(R.id.userScreenName)
        Glide.with(context).load(item.profileImageUrl).into(profileImage)
        name.text = item.name
        screenName.text = "@${item.screenName}"
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

}
