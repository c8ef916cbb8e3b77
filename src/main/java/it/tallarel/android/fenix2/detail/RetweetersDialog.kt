/*
 * Mirrors LikesDialog for retweets: newInstance stores the tweet id under "id", and onCreateDialog
 * reads it back and assigns it to the inflated RetweetersView before the view is attached and
 * starts its request.
 */
package it.tallarel.android.fenix2.detail

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater

import it.tallarel.android.fenix2.R

class RetweetersDialog : DialogFragment() {

    companion object {
        fun newInstance(tweetId : Long) : RetweetersDialog {
            val fragment = RetweetersDialog()
            val args = Bundle()
            args.putLong("id", tweetId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_retweeters, null)
        val args = arguments
        // -1 is used when no arguments were set.
        var tid : Long = -1
        if (args != null) {
            tid = args.getLong("id", -1)
        }
        root?.findViewById<RetweetersView>(R.id.retweeters)?.tweetId = tid
        return AlertDialog.Builder(activity)
                .setView(root)
                .create()
    }
}
