/*
 * Shows a dialog for choosing whom to message: typing in the query field searches Twitter users, a
 * blank query shows the current account's followers, and tapping a row opens that user's
 * conversation and closes the dialog. Text changes are debounced and turned into a user list on a
 * background thread, then delivered on the main thread to the adapter. The stream's subscription
 * lives in `subscriptions` and is cancelled in `onDestroy`.
 */
package it.tallarel.android.fenix2.messages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.jakewharton.rxbinding.widget.RxTextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.TwitterException

class MessageUserDialog : DialogFragment() {

    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * Holds the search-stream subscription so that `onDestroy` can cancel it.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Inflated with a null parent because `AlertDialog.Builder.setView` supplies the
        // container.
        val rootView = LayoutInflater
                .from(activity)
                .inflate(R.layout.dialog_message_user, null)

        val queryView = rootView.findViewById<EditText>(R.id.query)
        val list = rootView.findViewById<RecyclerView>(R.id.list)

        val adapter = UserAdapter()
        adapter.onItemClick = { user: User, _: Int ->
            ConversationDetailActivity.start(activity, user)
            dismiss()
        }
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(activity)

        val account = FenixApp.settings.currentAccount
        // Read once per dialog creation and reused as the result for blank queries, failed
        // searches and stream errors.
        val followers = FenixApp.database.userStore.getFollowers(account.id)

        // Example: typing "b", "bo", "bob" quickly emits three values, but debounce waits for 400
        // ms without a change, so only "bob" reaches the search.
        RxTextView.textChanges(queryView)
                .debounce(400, TimeUnit.MILLISECONDS)
                .flatMap {
                    Timber.d("Searching $it")
                    if (it.isBlank()) {
                        followers
                    } else {
                        // `searchUsers` runs synchronously here, off the main thread, and blocks
                        // until Twitter answers.
                        try {
                            Observable.just(twitterClient.searchUsers(it.toString()))
                        } catch(e: TwitterException) {
                            Timber.e(e, "Cannot search users $it")
                            // The search runs on the debounce thread, so the toast is shown on the
                            // main thread.
                            activity.run { runOnUiThread { shortToast(R.string.cannot_search_users) } }
                            followers
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext { followers }
                .subscribe {
                    // Replaces the whole list with the latest result.
                    adapter.set(it)
                }
                .addTo(subscriptions)

        return AlertDialog.Builder(activity)
                .setView(rootView)
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops listening to the query field, so no search, toast or adapter update runs after the
        // fragment is gone.
        subscriptions.unsubscribe()
    }


    /**
     * Binds each `User` to a row; the row layout's root view must be a `UserView`, because the
     * `ViewHolder` casts it.
     */
    private class UserAdapter : MutableListAdapter<User, UserAdapter.ViewHolder>() {

        override fun rowLayout(viewType: Int): Int = R.layout.view_user_suggestion_row

        class ViewHolder(view: View) : MutableListAdapter.ViewHolder<User>(view) {

            private val userView = view as UserView

            override fun bindTo(value: User) {
                userView.bindTo(value)
            }
        }

        override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int) = ViewHolder(view)
    }
}
