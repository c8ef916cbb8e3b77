/*
 * Shows a dialog that lists the stored accounts so the user can pick which one retweets a given
 * tweet. newInstance puts the tweet into the fragment arguments, and onCreateDialog reads it back
 * and fills the list through the nested adapter. On a row click, the chosen account and the tweet
 * go to onRetweet and the dialog closes.
 */
package it.tallarel.android.fenix2.tweet

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

class RetweetChooser : DialogFragment() {

    /**
     * The default throws, so the host must assign this before the user clicks a row.
     */
    var onRetweet: (Account, Tweet) -> Unit = { _, _ ->  throw NotImplementedError() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_base_list, null)
        val listView = rootView.findViewById<ListView>(R.id.list)
        val titleView = rootView.findViewById<TextView>(R.id.title)
        val viewAnimator = rootView.findViewById<ViewAnimator>(R.id.viewAnimator)

        titleView.text = getString(R.string.retweet_from)
        titleView.visible()

        // The tweet is present only when the fragment was built through newInstance, which stores
        // it under the same key.
        val tweet = arguments.getParcelable<Tweet>("tweet")

        // A null result becomes an empty list, so the dialog still opens and shows no rows.
        val accounts = FenixApp.database.accountStore.getImmediate() ?: emptyList()
        val adapter = AccountsAdapter(
                activity,
                accounts
        )
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val account = accounts[position]
            onRetweet(account, tweet)
            dismiss()
        }

        // This switches the animator in the shared list layout to its child at index 1.
        viewAnimator.displayedChild = 1
        return AlertDialog.Builder(activity)
                .setView(rootView)
                .setNegativeButton(R.string.cancel, { _, _ -> })
                .create()

    }

    private class AccountsAdapter(
            context: Context,
            items: List<Account>
    ) : BindableListAdapter<Account>(
            context, R.layout.account_spinner_row, items
    ) {
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup): View {
            return inflater.inflate(R.layout.account_spinner_row, container, false)
        }

        override fun bindView(item: Account, position: Int, view: View) {
            val profileImage = view.findViewById<ImageView>(R.id.profileImage)
            val name = view.findViewById<TextView>(R.id.username)
            val screenName = view.findViewById<TextView>(R.id.userScreenName)

            Glide.with(context).load(item.profileImageUrl).into(profileImage)
            name.text = item.name
            // For example, a screen name of "alice" is shown as "@alice".
            screenName.text = "@${item.screenName}"
        }

        /**
         * The row id comes from the account's own id instead of the list position.
         */
        override fun getItemId(position: Int) = getItem(position).id

    }

    companion object {
        /**
         * This is the way to create the dialog, because onCreateDialog depends on the "tweet"
         * argument set here.
         */
        fun newInstance(tweet: Tweet): RetweetChooser {
            val fragment = RetweetChooser()
            val args = Bundle()
            args.putParcelable("tweet", tweet)
            fragment.arguments = args
            return fragment
        }
    }

}
