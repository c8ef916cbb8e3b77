/*
 * Shows a dialog for one user in which each of the current account's lists gets a checkbox that is
 * ticked when the user is already a member. onCreateDialog loads the account lists and the user's
 * memberships on an IO thread and fills a MembershipsAdapter on the main thread. The adapter edits
 * the entries in place, and save hands onSave both the untouched snapshot and the edited list. The
 * dialog itself changes nothing remotely.
 */
package it.tallarel.android.fenix2.user

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.utils.extension.addTo

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.TwitterException

class ManageUserListsDialog : DialogFragment() {

    companion object {
        /**
         * Returns null instead of a dialog when no user is given; otherwise the user travels in
         * the arguments bundle under "user", which onCreateDialog reads back.
         */
        fun newInstance(user: User?): ManageUserListsDialog? {
            if (user != null) {
                return ManageUserListsDialog().apply {
                    arguments = Bundle().apply {
                        putParcelable("user", user)
                    }
                }
            }
            return null
        }
    }

    private var adapter: MembershipsAdapter? = null
    private var oldMemberships: List<ListMembership>? = null
    private val currentAccount = FenixApp.settings.currentAccount
    val client = FenixApp.api.twitterClient()
    private val subscriptions = CompositeSubscription()

    /**
     * Runs on the positive button; both lists are still null if the dialog is saved before loading
     * succeeds.
     */
    var onSave: ((user: User?, oldMemberships: List<ListMembership>?, newMemberships: List<ListMembership>?) -> Unit)? = null

    private var user: User? = null

    override fun onDestroy() {
        super.onDestroy()
        // Drops a load still in progress so its callback cannot touch the views of a destroyed
        // fragment.
        subscriptions.unsubscribe()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_manage_user_lists, null)

        user = arguments?.getParcelable<User>("user")

        val listView = rootView.findViewById(R.id.list) as ListView
        val titleView = rootView.findViewById(R.id.title) as TextView
        val animator = rootView.findViewById(R.id.contentAnimator) as ViewAnimator

        titleView.text = "@${user?.screenName}"

        user?.let { user ->

            Observable.defer { Observable.just(getAccountLists()) }
                    .subscribeOn(Schedulers.io())
                    .map {
                        val currentMembership = client.getUserListsMembership(user)
                        val memberships = currentMembership.map { ListMembership(it, true) }
                        // Account lists the user is not in become unchecked entries. With lists A,
                        // B and C and a membership in B, the result is A false, B true and C false
                        // after sorting by name.
                        val others = (it - currentMembership).map { ListMembership(it, false) }
                        (memberships + others).sortedBy { it.list.name }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                // Each entry is copied because the adapter flips isMember on the
                                // shared objects; without the copies this snapshot would follow
                                // every checkbox.
                                oldMemberships = it.map { it.copy() }
                                adapter = MembershipsAdapter(activity!!, it)
                                listView.adapter = adapter
                                // The list child is shown only on success, while the error branch
                                // only logs.
                                animator.displayedChild = 1
                            },
                            {
                                Timber.e(it, "Cannot retrieve user list memberships")
                            }
                    ).addTo(subscriptions)

        }

        return AlertDialog.Builder(activity)
                .setPositiveButton(R.string.save) { d, w -> save() }
                .setNegativeButton(R.string.cancel) { d, w -> }
                .setView(rootView)
                .create()
    }


    private fun getAccountLists(): List<TwitterList> {
        val twitterLists = FenixApp.database.twitterLists
        // Falls back to the cached lists when the remote lists cannot be fetched
        return try {
            val lists = client.getLists()
            twitterLists.newTransaction().use {
                // Deleting and adding happen inside one transaction that is marked successful only
                // after both steps.
                twitterLists.deleteAll(currentAccount.id)
                twitterLists.add(lists)
                it.markSuccessful()
            }
            lists
        } catch (e: TwitterException) {
            Timber.w(e, "Cannot retrieve account lists")
            twitterLists.getImmediate(currentAccount.id)
        }
                .filter { it.accountId == currentAccount.id }
    }

    private fun save() {
        onSave?.invoke(user, oldMemberships, adapter?.items)
    }


    @PaperParcel
    data class ListMembership(val list: TwitterList, var isMember: Boolean) : PaperParcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ListMembership> = PaperParcelManageUserListsDialog_ListMembership.CREATOR
        }
    }
}
