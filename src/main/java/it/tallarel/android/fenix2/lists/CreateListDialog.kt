package it.tallarel.android.fenix2.lists

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import it.tallarel.android.fenix2.R

/**
 * The caller assigns onCreate after constructing the dialog. It is a plain property, so a
 * recreated fragment reverts to the default, which throws when the add button is tapped, unless
 * the recreated host assigns it again.
 */
class CreateListDialog: DialogFragment() {

    var onCreate: (String, String, Boolean) -> Unit = { _, _, _ -> TODO() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_create_list, null)
        val name = rootView.findViewById<EditText>(R.id.name)
        val description = rootView.findViewById<EditText>(R.id.description)
        val box = rootView.findViewById<CheckBox>(R.id.public_list)
        return AlertDialog.Builder(activity)
                .setView(rootView)
                .setPositiveButton(R.string.add) { _, _ ->
                    onCreate(name.text.toString(), description.text.toString(), box.isChecked)
                    dismiss()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }.create()
    }
}
