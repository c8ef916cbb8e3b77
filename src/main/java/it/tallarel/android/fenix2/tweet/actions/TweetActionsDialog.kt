/*
 * A list dialog that offers actions on a single tweet: sharing its link or text, copying,
 * translating, opening it on the web, muting or reporting its author, and deleting it. The tweet
 * reaches the fragment through its arguments in create and is read back in onCreate. initAdapter
 * then picks which Action entries to show, depending on whether the tweet belongs to the current
 * account. Clicks go to the listener set in init, which sends each Action to an intent, the filter
 * store or an API call. buildTweetDisplayText swaps URL entities for their resolved URLs to build
 * the share and copy text.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteTweet
import it.tallarel.android.fenix2.api.twitter.reportSpam
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.shortToast
import timber.log.Timber
import java.util.Locale

class TweetActionsDialog : BaseListDialog<TweetActionsDialog.Action>() {

    private val currentAccount = FenixApp.settings.currentAccount
    private val filters = FenixApp.database.filters
    private lateinit var tweet: Tweet

    companion object {
        /**
         * Use this instead of the bare constructor, because onCreate requires the "tweet" argument
         * and throws without it.
         */
        fun create(tweet: Tweet): TweetActionsDialog {
            val fragment = TweetActionsDialog()
            val bundle = Bundle()
            bundle.putParcelable("tweet", tweet)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The listener is assigned at construction but reads tweet only when an item is clicked, which
     * happens after onCreate has set it.
     */
    init {
        clickListener = { v, action ->
            when (action) {

                Action.ShareLink -> {
                    val link = getString(R.string.tweet_url_format, tweet.user.screenName, tweet.id)
                    sharePlainText(activity, link)
                }

                Action.ShareText -> sharePlainText(activity, buildTweetDisplayText(tweet), context.getString(R.string.tweet_from, tweet.user.screenName))

                Action.Copy -> {
                    val text = getString(R.string.copy_tweet_format, tweet.user.screenName, buildTweetDisplayText(tweet))
                    copyToClipboard(activity, text)
                }

                Action.Translate -> translate()

                Action.ViewOnWeb -> viewOnWeb()

                // Muting adds a user filter keyed by both id and screen name; no request is sent
                // to the API.
                Action.MuteUser -> filters.add(Filter.User(userId = tweet.user.id, userScreenName = tweet.user.screenName))

                Action.ReportSpam -> reportSpam(tweet.user)

                Action.Delete -> {
                    val client = FenixApp.api.twitterClient(currentAccount)
                    val tweets = FenixApp.database.tweetStore
                    val mentions = FenixApp.database.mentions
                    deleteTweet(tweet.id, client, tweets, mentions).subscribe({ Timber.d("Tweet deleted $it") })
                }
            }
        }
    }

    private fun translate() {
        // The URL has the form .../#auto/<device language>/<tweet text>, so an Italian locale
        // gives .../#auto/it/ followed by the text.
        val url = StringBuilder()
            .append("http://translate.google.com/#auto/")
            .append(Locale.getDefault().language)
            .append('/')
            .append(tweet.text)
            .toString()

        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        context.startActivity(i)
    }

    private fun viewOnWeb() {
        val url = tweet.permalink()
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        context.startActivity(i)
    }

    private fun reportSpam(user: User) {
        // The toast appears before the request completes, and a failure is only logged.
        val string = getString(R.string.reported_spam, user.screenName)
        shortToast(activity, string)

        val client = FenixApp.api.twitterClient()
        reportSpam(user, client)
                .subscribe(
                        { Timber.d("Reported as spam $user") },
                        { Timber.e(it, "Cannot report as spam") }
                )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the dialog was created without a "tweet" argument.
        tweet = arguments?.getParcelable<Tweet>("tweet")!!
    }

    override fun showCancelButton(): Boolean = false

    override fun initAdapter(): TweetActionsAdapter {
        // A tweet counts as the user's own when its author id equals the current account id.
        val ownTweet = tweet.user.id == currentAccount.id
        // Entries keep enum declaration order. On your own tweet, MuteUser and ReportSpam are
        // dropped and Delete is kept; on anyone else's tweet, only Delete is dropped.
        val actions = Action.values()
                .toList()
                .filterNot { ownTweet && it.excludeForOwnTweets }
                .filterNot { it.includeOnlyForOwnTweets && !ownTweet }
        return TweetActionsAdapter(activity, actions, tweet)
    }

    class TweetActionsAdapter(context: Context, items: List<Action>, private val tweet: Tweet) : BindableListAdapter<Action>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(action: Action, position: Int, view: View?) {
            val textView = view as TextView
            val string: CharSequence = when (action) {
                // The MuteUser label is a format string that takes the screen name; every other
                // label is plain.
                Action.MuteUser -> context.getString(action.label, tweet.user.screenName)
                else -> context.getString(action.label)
            }
            textView.text = string
        }

    }

    /**
     * The two flags exclude each other in meaning. Only one is set per entry, and entries with
     * neither set always show.
     */
    enum class Action(val label: Int,
                      val excludeForOwnTweets: Boolean = false,
                      val includeOnlyForOwnTweets: Boolean = false) {
        ShareText(R.string.share_tweet_text),
        ShareLink(R.string.share_tweet_link),
        Copy(R.string.copy_text),
        Translate(R.string.translate),
        ViewOnWeb(R.string.view_on_web),
        MuteUser(R.string.mute_user_with_screenname, excludeForOwnTweets = true),
        ReportSpam(R.string.report_as_spam, excludeForOwnTweets = true),
        Delete(R.string.delete_tweet, includeOnlyForOwnTweets = true)
    }

}

/**
 * Entity offsets refer to the original text, so replacementDelta holds the total length change
 * from earlier replacements. For example, if a URL at 10..33 (23 chars) becomes a 40-char resolved
 * URL, the delta becomes 17 and a later entity at 50..73 is replaced at 67..90. This works only
 * when entities are listed in ascending position.
 */
fun buildTweetDisplayText(tweet: Tweet): String {
    var replacementDelta = 0

    val builder = StringBuilder(tweet.text)
    tweet.displayEntities?.let {

        it.filterNotNull().filter { it is UrlEntity }.forEach {

            val adjustedEntityStart = it.startIndex + replacementDelta
            val adjustedEntityEnd = it.endIndex + replacementDelta

            // An entity that ends past the current text is skipped and leaves the delta unchanged.
            if (adjustedEntityEnd <= builder.length) {
                val replacementString = (it as UrlEntity).resolvedUrl
                builder.replace(adjustedEntityStart, adjustedEntityEnd, replacementString)

                replacementDelta += it.startIndex + replacementString.length - it.endIndex
            }
        }
    }

    return builder.toString()
}
/**
 * Both functions would compile to a static buildTweetDisplayText(Tweet) on the JVM; the JvmName
 * gives this extension a different name so they don't clash.
 */
@JvmName("buildTweetDisplayTextOf") fun Tweet.buildTweetDisplayText() = buildTweetDisplayText(this)
