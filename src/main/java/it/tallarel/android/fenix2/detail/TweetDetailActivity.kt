/*
 * Shows one tweet with its conversation and acts as the view for TweetDetailPresenter. onCreate
 * reads either a parceled tweet or a numeric id from the intent, creates the presenter and starts
 * it. The presenter then calls back into updateTweet, showReplies, showInReplyTo and the
 * navigation and dialog methods. Clicks on the main tweet and on every conversation row pass
 * through onEventListener, which forwards them to the presenter. The two conversation loads share
 * flags so the loading indicator hides only once both have arrived, and each non-empty load
 * re-pads and scrolls the conversation.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.RetweetChooser
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.TweetViewEvent.*
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetSourceActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.utils.extension.shortToast
import it.tallarel.android.utils.view.SwipeToCloseHelper
import kotlinx.android.synthetic.main.activity_tweet_detail.*
import timber.log.Timber

class TweetDetailActivity : AppCompatActivity(), TweetDetailPresenter.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so any theme it sets applies to the
        // inflated layout.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet_detail)

        SwipeToCloseHelper.attach(this)

        // A parceled tweet wins over an id. With neither extra, or an id below zero, the activity
        // finishes without ever creating a presenter. An id of 0 still passes, since 0 > -1.
        if (intent.hasExtra("tweet")) {
            val tweet: Tweet = intent.getParcelableExtra("tweet")
            setup(tweet)
        } else {
            val id = intent.getLongExtra("id", -1)
            if (id > -1) {
                setup(id)
            } else {
                finish()
            }
        }
    }

    /**
     * Renders the parceled tweet at once, before the presenter starts, so content shows without
     * waiting for a load.
     */
    private fun setup(tweet: Tweet) {
        updateTweet(tweet)
        presenter = TweetDetailPresenter(this, tweet)
        presenter.start()
    }

    /**
     * Nothing is rendered here; the screen waits until the presenter calls updateTweet.
     */
    private fun setup(id: Long) {
        presenter = TweetDetailPresenter(this, id)
        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The activity may finish before a presenter has been created
        if (::presenter.isInitialized) presenter.stop()
    }

    /**
     * May run more than once. Each call rebinds every listener to the tweet it is given, so later
     * clicks act on the newest copy.
     */
    override fun updateTweet(tweet: Tweet) {
        detailView.onEventListener = { event -> onEventListener(tweet, event) }
        detailView.bindTo(tweet)
        reply.setOnClickListener { ComposeActivity.reply(this, tweet) }
        quote.setOnClickListener { ComposeActivity.quote(this, tweet) }
        retweet.setOnClickListener { presenter.toggleRetweet() }
        like.setOnClickListener { presenter.toggleLike() }
        // The safe call lets this work in layouts that have no more button.
        more?.setOnClickListener { showTweetActions(tweet) }
        // Switches the animator to its second child once a tweet is bound.
        contentAnimator.displayedChild = 1
        // Returning true consumes the long press, so the plain click that toggles the retweet does
        // not also fire.
        retweet.setOnLongClickListener {
            showRetweetChooser(tweet)
            true
        }
    }

    private lateinit var presenter: TweetDetailPresenter

    /**
     * These two flags let the replies and in-reply-to loads finish in either order. Whichever
     * arrives second hides loadingConversation.
     */
    private var repliesLoaded = false
    private var inReplyToLoaded = false

    override fun showReplies(tweets: List<Tweet>) {
        repliesLoaded = true
        if (inReplyToLoaded) loadingConversation.gone()
        if (tweets.isNotEmpty()) {
            repliesContainer.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(this@TweetDetailActivity)
            // Each row is inflated without being attached, bound, and wired to the shared
            // onEventListener, where a tap on the row counts as a TweetClick. Rows are then added
            // in list order.
            tweets.map { tweet ->
                inflater.inflate(R.layout.view_reply_row, repliesContainer, false).let {
                    (it as TweetView).apply {
                        bindTo(tweet)
                        onEventListener = { event -> this@TweetDetailActivity.onEventListener(tweet, event) }
                        setOnClickListener { this@TweetDetailActivity.onEventListener.invoke(tweet, TweetClick) }
                    }
                }
            }.forEach {
                repliesContainer.addView(it)
            }
            adjustConversationScrollPosition(repliesContainer)
        }
    }

    override fun showInReplyTo(tweets: List<Tweet>) {
        inReplyToLoaded = true
        if (repliesLoaded) loadingConversation.gone()
        if (tweets.isNotEmpty()) {
            inReplyToContainer.visibility = View.VISIBLE
            inReplyToLabel.visibility = View.VISIBLE
            // The label names the author of the last tweet in the list.
            inReplyToLabel.text = "In reply to ${tweets.last().user.name}"
            val inflater = LayoutInflater.from(this@TweetDetailActivity)
            tweets.map { tweet ->
                inflater.inflate(R.layout.view_reply_row, inReplyToContainer, false).let {
                    (it as TweetView).apply {
                        bindTo(tweet)
                        onEventListener = { event -> this@TweetDetailActivity.onEventListener(tweet, event) }
                        setOnClickListener { this@TweetDetailActivity.onEventListener.invoke(tweet, TweetClick) }
                    }
                }
            }.forEach {
                inReplyToContainer.addView(it)
            }
            adjustConversationScrollPosition(inReplyToContainer)
        }

    }

    /**
     * Only re-renders the state the presenter reports; the toggle itself happens in the presenter.
     */
    override fun toggleRetweet(isRetweetedByMe: Boolean) {
        detailView.renderRetweet(isRetweetedByMe)
    }

    override fun toggleLike(isLikedByMe: Boolean) {
        detailView.renderLike(isLikedByMe)
    }

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(this, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(this, user)
    }

    /**
     * A null route is ignored.
     */
    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(this)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(this)
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(supportFragmentManager, null)
    }

    fun showTweetActions(tweet: Tweet) {
        TweetActionsDialog.create(tweet).show(supportFragmentManager, null)
    }

    private fun showRetweetChooser(tweet: Tweet) {
        RetweetChooser.newInstance(tweet).apply {
            // The lambda's own tweet parameter shadows the outer one, so the presenter gets the
            // account and tweet the chooser reports.
            onRetweet = { account, tweet ->
                presenter.retweet(account, tweet)
            }
        }.show(supportFragmentManager, null)
    }

    override fun showRetweetSuccessful(account: Account) {
        shortToast(getString(R.string.retweet_successful, account.screenName))
    }

    /**
     * Quoted events pass tweet.quoteTweet, which may be null, straight to the presenter. Events
     * not matched fall through to else and are ignored.
     */
    val onEventListener: (tweet: Tweet, event: TweetViewEvent) -> Unit = { tweet, event ->
        Timber.d("TWEET EVENT $event")
        when (event) {
            is TweetClick -> presenter.tweetClick(tweet)
            is UserClick -> presenter.userClick(tweet.user)
            is RetweeterClick -> presenter.userClick(tweet.retweeter)
            is QuotedTweetClick -> presenter.tweetClick(tweet.quoteTweet)
            is QuotedUserClick -> presenter.userClick(tweet.quoteTweet?.user)
            is DisplayEntityClick -> presenter.entityClick(event.entity, tweet)
            is MediaEntityClick -> presenter.entityClick(event.entity, tweet, event.sourceView)
            is QuotedMediaEntityClick -> presenter.entityClick(event.entity, tweet.quoteTweet, event.sourceView)
            is DisplayEntityLongClick -> presenter.entityLongClick(event.entity, tweet)
            SourceClick -> TweetSourceActionsDialog.create(tweet).show(supportFragmentManager, null)
            else -> Unit
        }
    }

    // Pads the conversation so the "in reply to" label can reach the top, then scrolls to it
    private fun adjustConversationScrollPosition(source: View) {
        source.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself so the adjustment runs once per call. Returning false cancels
                // this frame because the layout is about to change.
                source.viewTreeObserver.removeOnPreDrawListener(this)
                // Worked example: inReplyTo 300, container 1000, content 800 and padding 0 give
                // 300 + 200 + 0 = 500. The loading indicator's height is added while it is
                // visible.
                var delta =
                        inReplyToContainer.height + (conversationContainer.height - conversationContent.height) + scrollPadding.height
                if (loadingConversation.isVisible()) delta = delta + loadingConversation.height
                // Negative results are clamped. For example, content 2000 gives 300 − 1000 = −700,
                // so the padding becomes 0.
                scrollPadding.layoutParams.height = Math.max(0, delta)
                // Waits for the relayout started below, so inReplyToLabel.top reflects the new
                // padding before scrolling.
                conversationContent.viewTreeObserver.addOnPreDrawListener(
                        object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                conversationContent.viewTreeObserver.removeOnPreDrawListener(this)
                                conversationContainer.scrollTo(0, inReplyToLabel.top)
                                return false
                            }
                        }
                )
                // Needed because the layout params height was changed in place rather than through
                // setLayoutParams.
                conversationContent.requestLayout()
                return false
            }
        })
    }

    companion object {
        /**
         * onCreate checks the "tweet" extra first, so this starter skips the id path.
         */
        fun start(context: Context, tweet: Tweet) {
            val i = Intent(context, TweetDetailActivity::class.java)
            i.putExtra("tweet", tweet)
            context.startActivity(i)
        }

        fun start(context: Context, tweetId: Long) {
            val i = Intent(context, TweetDetailActivity::class.java)
            i.putExtra("id", tweetId)
            context.startActivity(i)
        }
    }

}
