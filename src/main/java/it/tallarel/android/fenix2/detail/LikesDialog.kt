package it.tallarel.android.fenix2.detail

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater

import it.tallarel.android.fenix2.R

class LikesDialog : DialogFragment() {

    companion object {
        /**
         * The id goes in the arguments bundle so it survives fragment re-creation, which
         * constructor parameters would not.
         */
        fun newInstance(tweetId : Long) : LikesDialog {
            val fragment = LikesDialog()
            val args = Bundle()
            args.putLong("id", tweetId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_likes, null)
        val args = arguments
        // Stays -1 when the arguments or the "id" key are missing, and is then handed to the view
        // as is.
        var tid : Long = -1
        if (args != null) {
            tid = args.getLong("id", -1)
        }
        root?.findViewById<LikesView>(R.id.likes)?.tweetId = tid
        return AlertDialog.Builder(activity)
                .setView(root)
                .create()
    }
}
