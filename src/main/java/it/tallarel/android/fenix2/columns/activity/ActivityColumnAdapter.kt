/*
 * Feeds a RecyclerView with account interactions of two kinds: activity rows and mention rows
 * shown as tweets. At most one row is marked expanded in expandedPosition, and toggleActions moves
 * that mark and sends COLLAPSE or EXPAND payloads, which the payload onBindViewHolder turns into
 * collapse or expand calls on the TweetView instead of a full rebind. Taps, gestures and tweet
 * view events become ColumnEvents for onColumnEventListener, or start profile or detail screens,
 * and most of them then close the expanded row. setItems keeps the expanded row across a list
 * replacement by matching its stable id.
 */
package it.tallarel.android.fenix2.columns.activity

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.transition.AutoTransition
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.utils.view.TransitionListenerAdapter

class ActivityColumnAdapter(
        context: Context,
        listView: RecyclerView,
        private val columnAnimator: ColumnAnimator,
        private val onColumnEventListener: ((ColumnEvent) -> Unit),
        private val onPeekListener: (PeekEvent) -> Unit): RecyclerView.Adapter<InteractionViewHolder>() {

    private val items: MutableList<AccountInteraction> = mutableListOf()
    /**
     * -1 means no row is expanded; otherwise it indexes the one expanded row in items.
     */
    private var expandedPosition: Int = -1
    private val expandCollapse = AutoTransition()
    private var interpolator: Interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)

    init {
        expandCollapse.setDuration(100)
        expandCollapse.setInterpolator(interpolator)
        // From the start of the transition to its end, every touch on the list is swallowed; at
        // the end, move animations on the column animator are switched back on.
        expandCollapse.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionStart(transition: Transition) {
                listView.setOnTouchListener(touchEater)
            }

            override fun onTransitionEnd(transition: Transition) {
                columnAnimator.setAnimateMoves(true)
                listView.setOnTouchListener(null)
            }
        })

        // Ids come from getItemId, so each item's own id must be unique in the list for setItems
        // to find the expanded row again.
        setHasStableIds(true)
    }

    fun isEmpty(): Boolean = items.isEmpty()

    /**
     * The expanded row's id is read before clear(), because afterwards the old position would
     * index the new list. Example: the row with id 42 is expanded at position 3, and the new list
     * holds it at position 5, so expandedPosition becomes 5; if 42 is absent, it stays -1.
     */
    fun setItems(activity: List<AccountInteraction>) = with (items) {
        var expandedRowId: Long = -1
        if (expandedPosition != -1) {
            expandedRowId = getItemId(expandedPosition)
            expandedPosition = -1
        }

        clear()
        addAll(activity)

        if (expandedRowId != -1L) {
            val newExpandedPosition = findPositionForId(expandedRowId)
            if (newExpandedPosition > -1) {
                expandedPosition = newExpandedPosition
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Payload markers passed to notifyItemChanged and read back by the three-argument
     * onBindViewHolder.
     */
    private val COLLAPSE = 1
    private val EXPAND = 2
    /**
     * Read once when the adapter is built, so a later change of the setting does not reach this
     * adapter.
     */
    private val useWideLayout = FenixApp.settings.tweetLayout != TweetLayoutSetting.REGULAR

    // Swallows all touches on the list while a transition is running
    private val touchEater = View.OnTouchListener {_, _ -> true }
    /**
     * Collapses the expanded row, then expands the given row unless it was the expanded one.
     * Example: with row 2 expanded, toggle(5) collapses 2 and expands 5; toggle(5) again collapses
     * 5 and leaves -1. Passing expandedPosition itself therefore just closes the expanded row.
     */
    private val toggleActions: (Int) -> Unit = {position ->
        if (expandedPosition != -1) notifyItemChanged(expandedPosition, COLLAPSE)

        if (expandedPosition != position) {
            expandedPosition = position
            notifyItemChanged(position, EXPAND)
        } else {
            expandedPosition = -1
        }
    }

    /**
     * Maps a tweet view event to a ColumnEvent; a null result, such as a quote click with no
     * quoted tweet or a source click, dispatches nothing and closes nothing.
     */
    private val tweetEventListener: (TweetViewEvent, Int) -> Unit = listener@{event, position ->
        // The position is unknown (-1) while the list is being replaced; the event is then dropped.
        val tweet = (get(position) as? AccountInteraction.Mention)?.mention ?: return@listener
        val columnEvent = when (event) {
            TweetViewEvent.TweetClick -> ColumnEvent.TweetClick(tweet)
            TweetViewEvent.QuotedTweetClick -> tweet.quoteTweet?.let {
                ColumnEvent.TweetClick(it)
            }

            TweetViewEvent.UserClick -> ColumnEvent.UserClick(tweet.user)
            TweetViewEvent.RetweeterClick -> tweet.retweeter?.let {
                ColumnEvent.UserClick(it)
            }

            TweetViewEvent.QuotedUserClick -> tweet.quoteTweet?.user?.let {
                ColumnEvent.UserClick(it)
            }

            TweetViewEvent.Reply -> ColumnEvent.Reply(tweet)
            TweetViewEvent.Retweet -> ColumnEvent.Retweet(tweet)
            TweetViewEvent.Quote -> ColumnEvent.Quote(tweet)
            TweetViewEvent.Like -> ColumnEvent.Like(tweet)

            TweetViewEvent.Actions -> ColumnEvent.TweetActions(tweet)

            is TweetViewEvent.DisplayEntityClick -> ColumnEvent.DisplayEntityClick(event.entity, tweet)
            is TweetViewEvent.MediaEntityClick -> ColumnEvent.MediaEntityClick(event.entity, tweet, event.sourceView)
            is TweetViewEvent.QuotedMediaEntityClick -> tweet.quoteTweet?.let {
                ColumnEvent.MediaEntityClick(event.entity, it, event.sourceView)
            }

            is TweetViewEvent.DisplayEntityLongClick -> ColumnEvent.DisplayEntityLongClick(event.entity, tweet)

            TweetViewEvent.SourceClick -> null
            TweetViewEvent.RetweetChooser -> ColumnEvent.RetweetChooser(tweet)
        }

        // After dispatch, every event except Retweet, Like, TweetActions and RetweetChooser closes
        // the expanded row, so those four leave the quick actions open.
        columnEvent?.let {
            onColumnEventListener(it)
            when (it) {
                is ColumnEvent.Retweet,
                is ColumnEvent.Like,
                is ColumnEvent.TweetActions,
                is ColumnEvent.RetweetChooser -> {
                }
                else -> {
                    toggleActions(expandedPosition)
                }
            }
        }
    }

    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is AccountInteraction.Activity -> {
                return if (useWideLayout) R.layout.view_activity_row_wide
                else R.layout.view_activity_row
            }

            is AccountInteraction.Mention -> R.layout.view_tweet_row
        }
    }

    /**
     * Returns null for any type other than the three layouts getItemViewType yields.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InteractionViewHolder? {
        return when (viewType) {
            R.layout.view_activity_row, R.layout.view_activity_row_wide -> {

                val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                val holder = ActivityViewHolder(view, viewType)
                holder.itemView.setOnClickListener {
                    // The position is read at click time rather than captured at creation, because
                    // the holder may be rebound to another row. While the list is being replaced it
                    // is unknown, and the tap does nothing.
                    val activity = (get(holder.adapterPosition) as? AccountInteraction.Activity)?.activity ?: return@setOnClickListener
                    when (activity.type) {
                        Activity.Type.FOLLOW -> {
                            UserProfileActivity.start(parent.context, activity.source)
                        }
                        Activity.Type.LIKE, Activity.Type.RETWEET -> {
                            // Like and retweet activities must carry a target tweet id; the !!
                            // throws otherwise.
                            TweetDetailActivity.start(parent.context, activity.targetTweetId!!)
                        }
                    }

                    // Opening a screen from a row also closes whichever row is expanded.
                    toggleActions(expandedPosition)
                }

                // A tap on the avatar opens the source user's profile for every activity type,
                // unlike the row tap above.
                holder.avatar.setOnClickListener {
                    val activity = (get(holder.adapterPosition) as? AccountInteraction.Activity)?.activity ?: return@setOnClickListener
                    UserProfileActivity.start(parent.context, activity.source)
                    toggleActions(expandedPosition)
                }

                holder
            }

            R.layout.view_tweet_row -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_tweet_row, parent, false) as TweetView
                val holder = MentionViewHolder(view)

                // Move animations are turned off before the toggle; the lambda's Boolean result is
                // that of requestFocus.
                val expandActions: () -> Boolean = {
                    columnAnimator.setAnimateMoves(false)
                    toggleActions(holder.adapterPosition)
                    view.requestFocus()
                }

                // A detail tap on an expanded tweet only collapses it; on a collapsed tweet it
                // opens the tweet through the TweetClick event.
                val showDetails = {
                    if (view.isExpanded()) expandActions()
                    else tweetEventListener(TweetViewEvent.TweetClick, holder.adapterPosition)
                }

                // Each gesture reads holder.adapterPosition when it fires, so a rebound holder
                // reports its current row.
                TweetViewGestures(view, {
                    when (it) {
                        TweetViewGestures.Action.SHOW_DETAILS -> showDetails()
                        TweetViewGestures.Action.SHOW_QUICK_ACTIONS -> expandActions()
                        TweetViewGestures.Action.REPLY -> tweetEventListener(TweetViewEvent.Reply, holder.adapterPosition)
                        TweetViewGestures.Action.QUOTE -> tweetEventListener(TweetViewEvent.Quote, holder.adapterPosition)
                        TweetViewGestures.Action.RETWEET -> tweetEventListener(TweetViewEvent.Retweet, holder.adapterPosition)
                        TweetViewGestures.Action.LIKE -> tweetEventListener(TweetViewEvent.Like, holder.adapterPosition)
                    }
                })

                view.onEventListener = {
                    tweetEventListener(it, holder.adapterPosition)
                }

                view.onPeekListener = {
                    onPeekListener(it)
                }

                holder
            }

            else -> null
        }
    }

    /**
     * A full bind tells the holder whether its row is the expanded one, so recycled views show the
     * right state.
     */
    override fun onBindViewHolder(holder: InteractionViewHolder?, position: Int) {
        holder?.bindTo(items[position], expandedPosition == position)
    }


    /**
     * Payload binds only switch a tweet view between expanded and collapsed; with no known payload
     * the row gets a full bind.
     */
    override fun onBindViewHolder(holder: InteractionViewHolder?, position: Int, payloads: MutableList<Any>) {
        if (holder !is MentionViewHolder) onBindViewHolder(holder, position)

        if (payloads.contains(EXPAND)) {
            (holder?.itemView as TweetView).expand()
        } else if (payloads.contains(COLLAPSE)) {
            (holder?.itemView as TweetView).collapse()
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Linear scan in list order; returns the first matching position, or -1 when no item has the
     * id.
     */
    fun findPositionForId(id: Long?): Int {
        items.forEachIndexed { pos, item ->
            if (item.id == id) return pos
        }
        return -1
    }

    override fun getItemId(position: Int): Long = items[position].id
    /**
     * Returns null for positions outside the list, including -1 from adapterPosition, which the
     * listeners use to drop events.
     */
    operator fun get(position: Int): AccountInteraction? = items.getOrNull(position)
}
