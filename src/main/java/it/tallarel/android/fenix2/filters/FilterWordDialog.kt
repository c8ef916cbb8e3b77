/*
 * Shows a dialog with a keyword field; tapping add hands the field's raw text to onAddFilter, and
 * cancel just closes the dialog.
 */
package it.tallarel.android.fenix2.filters

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.EditText

import it.tallarel.android.fenix2.R

class FilterWordDialog : DialogFragment() {
    /**
     * Does nothing until the caller sets it, so it must be assigned before add is tapped for the
     * text to be used.
     */
    var onAddFilter: (String) -> Unit = { _: String -> }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView =  LayoutInflater.from(activity).inflate(R.layout.dialog_create_filter, null)
        val keywords = rootView.findViewById<EditText>(R.id.keywords)
        return AlertDialog.Builder(activity)
                .setView(rootView)
                .setPositiveButton(R.string.add) {
                    _, _ -> onAddFilter(keywords.text.toString())
                }.setNegativeButton(R.string.cancel){
                    _, _ ->
                }.create()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
