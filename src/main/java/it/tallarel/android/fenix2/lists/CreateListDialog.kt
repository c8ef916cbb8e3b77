package it.tallarel.android.fenix2.lists

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.createList
import it.tallarel.android.utils.extension.shortToast
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The caller assigns onCreate after constructing the dialog. It is a plain property, so a
 * recreated fragment reverts to the default, which creates the list itself and toasts the outcome.
 */
class CreateListDialog: DialogFragment() {

    var onCreate: (String, String, Boolean) -> Unit = { name, description, public ->
        val context = activity.applicationContext
        createList(FenixApp.api.twitterClient(), FenixApp.database.twitterLists, name, description, public)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ context.shortToast(context.getString(R.string.list_created, it.name)) }, {
                    Timber.e(it, "Cannot create list")
                    context.shortToast(R.string.cannot_create_list)
                })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_create_list, null)
        val name = rootView.findViewById<EditText>(R.id.name)
        val description = rootView.findViewById<EditText>(R.id.description)
        val box = rootView.findViewById<CheckBox>(R.id.public_list)
        val dialog = AlertDialog.Builder(activity)
                .setView(rootView)
                .setPositiveButton(R.string.add) { _, _ ->
                    onCreate(name.text.toString(), description.text.toString(), box.isChecked)
                    dismiss()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }.create()
        return dialog
    }
}
