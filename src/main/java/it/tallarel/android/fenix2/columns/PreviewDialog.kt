/*
 * Shows the dialog_preview layout in an alert dialog whose positive button starts
 * FollowDevAccountsService and whose neutral button just dismisses.
 */
package it.tallarel.android.fenix2.columns

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import it.tallarel.android.fenix2.R

class PreviewDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No parent exists yet because the view goes in through setView; the annotation silences
        // lint about the null root.
        @SuppressLint("InflateParams")
        val root = activity!!.layoutInflater.inflate(R.layout.dialog_preview, null)
        return AlertDialog.Builder(activity!!)
                .setView(root)
                .setPositiveButton("Follow Fenix") { _, _ -> activity!!.startService(Intent(activity, FollowDevAccountsService::class.java)) }
                .setNeutralButton("Not now") { _, _ -> }
                .create()
    }
}
