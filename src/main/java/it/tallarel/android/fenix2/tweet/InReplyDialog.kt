/*
 * Shows the users taking part in a reply so that some can be unticked and dropped as recipients,
 * then reports the final excluded list through a callback when the dialog closes. newInstance
 * packs the main recipient, the excluded users and the other handles into the fragment arguments.
 * onCreateDialog shows the main recipient, then fetches the other handles' User records on an IO
 * thread and fills the list on the main thread. The row checkboxes edit the adapter's excluded
 * set, and onDismiss reads that set and passes it to excludeRecipients.
 */
package it.tallarel.android.fenix2.tweet

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class InReplyDialog : DialogFragment() {

  companion object {

    fun newInstance(
        mainRecipient: User,
        others: List<String>?,
        excluded: List<User>
    ): InReplyDialog {
      val fragment = InReplyDialog()
      val args = Bundle()
      args.putParcelable("mainRecipient", mainRecipient)
      args.putParcelableArray("excluded", excluded.toTypedArray())
      if (others != null) {
        // trimStart drops every leading '@', so "@@bob" becomes "bob".
        val trimmed = others.map { it.trimStart('@') }
        args.putStringArray("others", trimmed.toTypedArray())
      }
      fragment.arguments = args
      return fragment
    }

  }

  private var adapter: UserAdapter? = null
  private var subscription: Subscription? = null
  /**
   * If this is never set, the result of the dialog is simply dropped on dismiss.
   */
  var excludeRecipients: ((List<User>) -> Unit)? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_in_reply, null)

    val mainRecipient: UserView = rootView.findViewById(R.id.mainRecipient)
    val listView: ListView = rootView.findViewById(R.id.list)

    val titleView: TextView = rootView.findViewById(R.id.title)
    titleView.text = getString(R.string.replying_to)
    titleView.visible()

    // Both reads assume the fragment was built by newInstance. Without those arguments the !!
    // throws.
    val main = arguments!!.getParcelable<User>("mainRecipient")!!
    val others = arguments!!.getStringArray("others")
    val excluded = excludedArgument()

    mainRecipient.bindTo(main)

    if (others != null && others.isNotEmpty()) {
      // defer holds back the getUsers call until subscription, so the call itself runs on the IO
      // scheduler rather than on the thread building the dialog.
      subscription = Observable.defer { Observable.just(FenixApp.api.twitterClient().getUsers(others)) }
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              {
                // The adapter starts from the excluded list passed in, so users excluded earlier
                // show up unticked.
                adapter = UserAdapter(context, it, excluded)
                listView.adapter = adapter
              },
              {
                Timber.e(it, "Cannot retrieve users in conversation")
                // Dismissing here still runs onDismiss, which passes the excluded list back
                // unchanged.
                dismiss()
              })
    }

    return AlertDialog.Builder(activity).setView(rootView).create()
  }

  override fun onDismiss(dialog: DialogInterface?) {
    // adapter stays null when others is null or empty, or when the lookup failed or has not
    // finished. The callback then gets the excluded users passed in, unchanged.
    excludeRecipients?.invoke(adapter?.excludedUsers?.toList()
        ?: excludedArgument())
    super.onDismiss(dialog)
  }

  // The array comes back as Parcelable[] after the arguments are unparceled, so each item is cast.
  private fun excludedArgument() = arguments!!.getParcelableArray("excluded")!!.map { it as User }

  override fun onDestroyView() {
    // A lookup still running is dropped with the dialog; a recreated dialog starts its own.
    subscription?.unsubscribe()
    super.onDestroyView()
  }

  /**
   * The resource id is 0 because newView inflates the row layout itself.
   */
  private class UserAdapter(
      context: Context?,
      items: List<User>,
      excluded: List<User>
  ) : BindableListAdapter<User>(context, 0, items) {

    // A checked row keeps the user as a recipient; unchecked rows are excluded
    val excludedUsers = excluded.toMutableSet()

    override fun newView(
        inflater: LayoutInflater,
        position: Int,
        container: ViewGroup?
    ): View {
      val view = inflater.inflate(R.layout.view_user_in_reply_row, container, false)
      val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
      // The listener is attached once for each new row view, and reused views keep it. The row's
      // user comes from the tag, not from a captured item.
      checkbox.setOnCheckedChangeListener(listener)
      return view
    }

    private val listener = object : CompoundButton.OnCheckedChangeListener {

      override fun onCheckedChanged(checkbox: CompoundButton, isChecked: Boolean) {
        val user = checkbox.tag as User
        if (isChecked) {
          excludedUsers.remove(user)
        } else {
          excludedUsers.add(user)
        }
      }
    }

    override fun bindView(item: User, position: Int, view: View) {
      val userView = view.findViewById<UserView>(R.id.user)
      userView.bindTo(item)
      val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
      checkbox.tag = item
      // The tag is set before isChecked, so if setting isChecked fires the listener, it acts on
      // this row's user. The value it writes then agrees with what the set already holds, so
      // binding does not change the set.
      checkbox.isChecked = !excludedUsers.contains(item)
    }
  }
}
