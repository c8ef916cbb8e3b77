/*
 * Shows a dialog listing the users named in a conversation and opens a profile when one is tapped.
 * newInstance stores the names, without leading '@', in the arguments; onCreateDialog reads them
 * back and fetches the users on an IO thread. Back on the main thread it fills a list and switches
 * the animator to its list child. The pending fetch is held in subscription and cancelled when the
 * view is destroyed.
 */
package it.tallarel.android.fenix2.tweet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter
import rx.android.schedulers.AndroidSchedulers
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import timber.log.Timber

class ConversationDialog : DialogFragment() {

    private var subscription: Subscription? = null

    companion object {

        fun newInstance(users: List<String>): ConversationDialog {
            val fragment = ConversationDialog()
            val args = Bundle()
            // trimStart removes every leading '@', so "@alice" and "@@alice" both become "alice";
            // '@' elsewhere in a name is kept.
            args.putStringArray("users", users.map { it.trimStart('@') }.toTypedArray())
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the AlertDialog takes it as its content through
        // setView.
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_base_list, null)
        val listView = rootView.findViewById(R.id.list) as ListView
        val titleView = rootView.findViewById(R.id.title) as TextView
        val viewAnimator = rootView.findViewById(R.id.viewAnimator) as ViewAnimator

        titleView.text = "People in this conversation"
        titleView.visible()

        val users = arguments.getStringArray("users")

        // defer delays getUsers until subscription, so the blocking call runs on the IO scheduler;
        // with just alone its argument would be evaluated here, on the main thread.
        subscription = Observable
                .defer {
                    Observable.just(FenixApp.api.twitterClient().getUsers(users))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ users ->
                    val adapter = UserAdapter(context, users)
                    listView.setAdapter(adapter)
                    listView.setOnItemClickListener { parent, view, position, id ->
                        UserProfileActivity.start(context, adapter.getItem(position))
                    }
                    viewAnimator.displayedChild = 1
                }, { e ->
                    Timber.e(e, "Cannot retrieve users in conversation")
                    // On failure the dialog closes rather than staying on the loading child.
                    dismiss()
                })

        return AlertDialog.Builder(activity)
                .setView(rootView)
                .create()
    }

    override fun onDestroyView() {
        // A lookup still running is dropped with the dialog; a recreated dialog starts its own.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    /**
     * Passes 0 as the layout resource because newView inflates its own row; bindView only binds
     * rows that are UserView and leaves others untouched.
     */
    private class UserAdapter(context: Context?, items: List<User>) : BindableListAdapter<User>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.view_user_suggestion_row, container, false)
        }

        override fun bindView(item: User, position: Int, view: View?) {
            (view as? UserView)?.bindTo(item)
        }
    }
}
