/*
 * Shows the segments of a split tweet as a list in an alert dialog with send and edit buttons.
 * create puts the segments in the fragment arguments under "segments", so they survive recreation.
 * sendTweetChain lives only on the instance and must be set again after recreation.
 */
package it.tallarel.android.fenix2.compose

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.adapter.BindableListAdapter

class TweetStormPreviewDialog : DialogFragment() {

    companion object {
        fun create(tweetSegments: List<String>): TweetStormPreviewDialog {
            return TweetStormPreviewDialog().apply {
                arguments = Bundle().apply {
                    putStringArray("segments", tweetSegments.toTypedArray())
                }
            }
        }
    }

    /**
     * Called by the positive button; while it is null, send just closes the dialog.
     */
    var sendTweetChain: (() -> Unit)? = null

    class TweetStormAdapter(context: Context, items: Array<String>)
        : BindableListAdapter<String>(context, R.layout.item_tweet_storm_preview, items.toList()) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_tweet_storm_preview, container, false)
        }

        override fun bindView(item: String?, position: Int, view: View?) {
            (view as TextView).text = item
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_tweet_storm_preview, null)
        val listView = rootView.findViewById<ListView>(R.id.list)
        // If the arguments or the key are missing, the list is empty instead of failing.
        val segments = arguments?.getStringArray("segments") ?: emptyArray()
        listView.adapter = TweetStormAdapter(context!!, segments)

        return AlertDialog.Builder(activity)
                .setView(rootView)
                .setPositiveButton(R.string.send) { _, _ -> sendTweetChain?.invoke() }
                .setNegativeButton(R.string.edit) { _, _ -> }
                .create()
    }
}
