/*
 * Feeds a RecyclerView with a list of tweets, keeps at most one row expanded to show its actions,
 * and turns row gestures and view events into column-level events. setItems and append replace or
 * extend the list and carry the expanded row across by its id. Gestures on a row call
 * toggleActions, which sends COLLAPSE or EXPAND payloads so that the partial onBindViewHolder
 * animates only the rows involved instead of rebinding them. The adapter's AutoTransition listener
 * blocks touches on the list while that transition runs, and turns move animations back on in
 * columnAnimator when it ends.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.NO_POSITION
import android.transition.AutoTransition
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.utils.view.TransitionListenerAdapter

class ColumnAdapter(context: Context,
                    listView: RecyclerView,
                    private val columnAnimator: ColumnAnimator,
                    private val onColumnEventListener: (ColumnEvent) -> Unit,
                    private val onPeekListener: (PeekEvent) -> Unit)
  : RecyclerView.Adapter<ColumnAdapterViewHolder>() {

  private val items = mutableListOf<Tweet>()
  /**
   * Index of the single row whose actions are shown, or NO_POSITION when no row is expanded.
   */
  private var expandedPosition = NO_POSITION
  private val expandCollapse = AutoTransition()
  private var interpolator: Interpolator? = null
  // Swallows all touches on the list while the expand/collapse transition runs
  private val touchEater = View.OnTouchListener { _, _ -> true }
  /**
   * Payload tokens passed to notifyItemChanged and matched in the three-argument onBindViewHolder;
   * their values only need to differ.
   */
  private val COLLAPSE = 1
  private val EXPAND = 2

  init {
    // Ids come from each tweet's id through getItemId, so rows keep their identity across
    // notifyDataSetChanged.
    setHasStableIds(true)
    interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
    expandCollapse.setDuration(100)
    expandCollapse.setInterpolator(interpolator)
    expandCollapse.addListener(object : TransitionListenerAdapter() {
      override fun onTransitionStart(transition: Transition) {
        listView.setOnTouchListener(touchEater)
      }

      override fun onTransitionEnd(transition: Transition) {
        // expandActions turns move animations off before it toggles a row; they are turned back on
        // here once the expand or collapse has finished.
        columnAnimator.setAnimateMoves(true)
        listView.setOnTouchListener(null)
      }
    })
  }

  /**
   * Throws for a position outside the list, while get returns null for such a position.
   */
  override fun getItemId(position: Int): Long = items[position].id
  fun get(position: Int): Tweet? = items.getOrNull(position)

  fun isEmpty(): Boolean = items.isEmpty()

  fun setItems(tweets: List<Tweet>) {
    var expandedRowId: Long = -1L
    // The expanded row is remembered by id, because its index can change in the new list. For
    // example, if the tweet with id 42 was expanded at position 3 and the new list has it at 0,
    // expandedPosition becomes 0; if it is absent, the position stays NO_POSITION.
    if (expandedPosition != NO_POSITION) {
      expandedRowId = getItemId(expandedPosition)
      expandedPosition = NO_POSITION
    }
    items.clear()
    items.addAll(tweets)
    if (expandedRowId != -1L) {
      val newExpandedPosition = findPositionForId(expandedRowId)
      if (newExpandedPosition != null) expandedPosition = newExpandedPosition
    }
    notifyDataSetChanged()
  }

  /**
   * Works like setItems but keeps the current rows and adds the new ones after them.
   */
  fun append(tweets: List<Tweet>) {
    var expandedRowId: Long = -1L
    if (expandedPosition != NO_POSITION) {
      expandedRowId = getItemId(expandedPosition)
      expandedPosition = NO_POSITION
    }
    items.addAll(tweets)
    if (expandedRowId != -1L) {
      val newExpandedPosition = findPositionForId(expandedRowId)
      if (newExpandedPosition != null) expandedPosition = newExpandedPosition
    }
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ColumnAdapterViewHolder {
    val view: TweetView = LayoutInflater.from(parent?.context)
        .inflate(R.layout.view_tweet_row, parent, false) as TweetView
    val holder = ColumnAdapterViewHolder(view)

    // Builds a lambda and invokes it at once. It reads holder.adapterPosition at call time, so a
    // recycled holder toggles the row it shows now.
    fun expandActions() = {
      columnAnimator.setAnimateMoves(false)
      toggleActions(holder.adapterPosition)
      view.requestFocus()
    }()

    // A tap on an already expanded row collapses it through toggleActions; on any other row it
    // reports a tweet click.
    val showDetails = {
      if (view.isExpanded()) expandActions()
      else tweetEventListener(TweetViewEvent.TweetClick, holder.adapterPosition)
    }

    TweetViewGestures(view, { action ->
      when (action) {
        TweetViewGestures.Action.SHOW_DETAILS -> showDetails()
        TweetViewGestures.Action.SHOW_QUICK_ACTIONS -> expandActions()
        TweetViewGestures.Action.REPLY -> tweetEventListener(TweetViewEvent.Reply, holder.adapterPosition)
        TweetViewGestures.Action.QUOTE -> tweetEventListener(TweetViewEvent.Quote, holder.adapterPosition)
        TweetViewGestures.Action.RETWEET -> tweetEventListener(TweetViewEvent.Retweet, holder.adapterPosition)
        TweetViewGestures.Action.LIKE -> tweetEventListener(TweetViewEvent.Like, holder.adapterPosition)
        else -> {
        }
      }
    })

    // A stale holder whose position is NO_POSITION gets a null from get in tweetEventListener, so
    // its events are dropped.
    view.onEventListener = { event ->  tweetEventListener(event, holder.adapterPosition) }
    view.onPeekListener = { event -> onPeekListener(event) }

    return holder
  }

  override fun onBindViewHolder(holder: ColumnAdapterViewHolder?, position: Int) {
    // A full bind takes the expanded state from expandedPosition, so rows that scroll back into
    // view keep the right state.
    holder?.bindTo(items[position], position == expandedPosition)
  }

  override fun onBindViewHolder(holder: ColumnAdapterViewHolder?, position: Int, payloads: MutableList<Any>) {
    // The payload path only runs the expand or collapse on the existing view and does not rebind
    // the tweet. Without a matching payload it falls back to a full bind.
    if (payloads.contains(EXPAND)) (holder?.itemView as TweetView).expand()
    else if (payloads.contains(COLLAPSE)) (holder?.itemView as TweetView).collapse()
    else onBindViewHolder(holder, position)
  }

  override fun getItemCount(): Int = items.size

  /**
   * With row 2 expanded, toggling row 5 collapses 2, expands 5 and sets expandedPosition to 5.
   * Toggling 5 again collapses it and clears the position. With no row expanded, toggling
   * NO_POSITION changes nothing.
   */
  private fun toggleActions(position: Int) {
    if (expandedPosition != NO_POSITION) {
      notifyItemChanged(expandedPosition, COLLAPSE)
    }
    if (expandedPosition != position) {
      expandedPosition = position;
      notifyItemChanged(position, EXPAND);
    } else {
      expandedPosition = NO_POSITION
    }

  }

  /**
   * Returns the index of the first tweet with this id, or null when there is none.
   */
  fun findPositionForId(id: Long?): Int? {
    val position = items.indexOfFirst { it.id == id }
    return if (position < 0) null else position
  }

  /**
   * Tweets that are not in the list are ignored; a match is replaced in place and the whole list
   * is rebound.
   */
  fun updateTweet(tweet: Tweet) {
    val current = findPositionForId(tweet.id)
    if (current != null) {
      items[current] = tweet
      notifyDataSetChanged()
    }
  }

  private fun tweetEventListener(event: TweetViewEvent, position: Int) {
    val tweet = get(position)
    if (tweet != null) {
      // Gives null when a quoted tweet, retweeter or quoted user is absent, and for SourceClick;
      // in those cases no event is sent.
      val event = when (event) {
        TweetViewEvent.TweetClick -> ColumnEvent.TweetClick(tweet)
        TweetViewEvent.QuotedTweetClick -> tweet.quoteTweet?.let { ColumnEvent.TweetClick(it) }
        TweetViewEvent.UserClick -> ColumnEvent.UserClick(tweet.user)
        TweetViewEvent.RetweeterClick -> tweet.retweeter?.let { ColumnEvent.UserClick(it) }
        TweetViewEvent.QuotedUserClick -> tweet.quoteTweet?.user?.let { ColumnEvent.UserClick(it) }
        TweetViewEvent.Reply -> ColumnEvent.Reply(tweet)
        TweetViewEvent.Retweet -> ColumnEvent.Retweet(tweet)
        TweetViewEvent.Quote -> ColumnEvent.Quote(tweet)
        TweetViewEvent.Like -> ColumnEvent.Like(tweet)
        TweetViewEvent.Actions -> ColumnEvent.TweetActions(tweet)
        is TweetViewEvent.DisplayEntityClick -> ColumnEvent.DisplayEntityClick(event.entity, tweet)
        is TweetViewEvent.MediaEntityClick -> ColumnEvent.MediaEntityClick(event.entity, tweet, event.sourceView)
        is TweetViewEvent.QuotedMediaEntityClick -> tweet.quoteTweet?.let { ColumnEvent.MediaEntityClick(event.entity, it, event.sourceView) }
        is TweetViewEvent.DisplayEntityLongClick -> ColumnEvent.DisplayEntityLongClick(event.entity, tweet)
        TweetViewEvent.SourceClick -> null
        TweetViewEvent.RetweetChooser -> ColumnEvent.RetweetChooser(tweet)
      }
      if (event != null) {
        onColumnEventListener.invoke(event)
        // After the event is sent, any event except Retweet, Like, TweetActions and RetweetChooser
        // collapses the expanded row. If no row is expanded, toggleActions changes nothing.
        if (event !is ColumnEvent.Retweet && event !is ColumnEvent.Like
            && event !is ColumnEvent.TweetActions
            && event !is ColumnEvent.RetweetChooser)
          toggleActions(expandedPosition)
      }
    }
  }
}
