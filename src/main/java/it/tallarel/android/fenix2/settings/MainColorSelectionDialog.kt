/*
 * A dialog that shows the themeAccents colors in a three-column grid, with the current main color
 * checked. A tap passes the color's index to onColorSelected and then dismisses the dialog.
 */
package it.tallarel.android.fenix2.settings

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.themeAccents

class MainColorSelectionDialog : DialogFragment() {
    var onColorSelected: (Int) -> Unit = { TODO() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_main_color_selection, null)
        val listView = rootView.findViewById<RecyclerView>(R.id.list)
        val adapter = MainColorAdapter(
                themeAccents,
                FenixApp.settings.currentMainColor
        ) {
            // The callback runs before dismiss, while the fragment is still attached.
            onColorSelected(it)
            dismiss()
        }
        listView.adapter = adapter
        listView.layoutManager = GridLayoutManager(activity, 3)
        return AlertDialog.Builder(activity).setView(rootView).create()
    }
}
