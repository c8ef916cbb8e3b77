/*
 * Shows a list dialog for a tweet's source string, titled with that source as plain text and
 * offering two actions: open the source's link or mute that client. The tweet travels in the
 * fragment arguments from create and is read back in onCreate. The click listener set in init
 * reads it only when an item is tapped, by which time onCreate has run.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.shortToast

class TweetSourceActionsDialog : BaseListDialog<Int>() {
    /**
     * Filter store from the app database; mute adds a client filter to it.
     */
    private val filters = FenixApp.database.filters

    companion object {
        /**
         * Build the dialog through this so the tweet sits in the arguments bundle under the key
         * onCreate reads, which also keeps it across fragment re-creation.
         */
        fun create(tweet: Tweet): TweetSourceActionsDialog {
            return TweetSourceActionsDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("tweet", tweet)
                }
            }
        }
    }

    private lateinit var tweet: Tweet
    /**
     * String resource IDs that serve both as the action keys in the click listener and as the text
     * the adapter shows.
     */
    private val actions: List<Int>

    init {
        actions = listOf(R.string.view_on_web, R.string.mute)
        clickListener = { dialog, item ->
            when (item) {
                R.string.view_on_web -> view(tweet.source)
                R.string.mute -> mute(tweet.source)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the dialog was built without create, since then no tweet is in the
        // arguments.
        tweet = arguments?.getParcelable<Tweet>("tweet")!!
    }

    override fun getTitle(): String {
        // The source is HTML such as an anchor element; fromHtml drops the tags so the title shows
        // only its text.
        return Html.fromHtml(tweet.source).toString()
    }

    override fun showCancelButton() = false

    override fun initAdapter(): ActionsAdapter = ActionsAdapter(activity, actions)

    // Extracts the link target from the source's href attribute
    private fun view(source: String) {
        val start = source.indexOf("href")
        if (start >= 0) {
            val url = source.substring(start + 6, source.indexOf('"', start + 6));
            context.launchUrl(url)
        }
    }

    private fun mute(source: String) {
        // The filter stores the raw HTML source, while the toast below shows its tag-free text.
        filters.add(Filter.Client(client = source))
        val message = getString(R.string.client_muted, Html.fromHtml(tweet.source).toString())
        activity.shortToast(message)
    }

    class ActionsAdapter(context: Context,
                         items: List<Int>) : BindableListAdapter<Int>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View = inflater.inflate(R.layout.item_simple_text, container, false)

        override fun bindView(value: Int, position: Int, view: View?) {
            val tv = view as TextView
            tv.text = context.getString(value)
        }
    }
}
