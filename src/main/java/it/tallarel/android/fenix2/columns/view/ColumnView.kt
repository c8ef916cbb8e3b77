/*
 * Shows a tweet column and tracks what has been read. A presenter made on attach pushes tweets
 * through showTweets and the stored read position through updateLastRead. The view sends back
 * refreshes, idle scrolls, load-more requests and row events. The code treats a larger id as newer
 * and the list as sorted by descending id, so the read mark, the unread count and the scroll
 * anchor are all worked out by comparing ids. pendingScroll holds a scroll target until tweets
 * exist.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater

import com.jakewharton.rxbinding.support.v4.widget.RxSwipeRefreshLayout
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.RetweetChooser
import it.tallarel.android.fenix2.tweet.TweetDividerDecoration
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.utils.extension.shortToast

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The view of one tweet column in the main pager: the column's tweets newest first, pull to
 * refresh, older tweets asked for near the end of the list, and the last-read position with the
 * count of the tweets above it.
 */
class ColumnView(
        context: Context,
        private val column: Column,
        onPeek: (PeekEvent) -> Unit
) : BaseColumnView(context), ColumnPresenter.View {

    /**
     * Created on attach and dropped on detach, since a stopped presenter cannot start again.
     */
    private var presenter: ColumnPresenter? = null
    /**
     * Given to both the list and the adapter, so both work with the same animator instance.
     */
    private val columnAnimator = ColumnAnimator()
    private val layoutManager = LinearLayoutManager(context)
    /**
     * A BehaviorSubject seeded with 0, so new unreadCount subscribers get the latest count at
     * once.
     */
    private val unread = BehaviorSubject.create(0)
    /**
     * Expected in descending id order: updateUnread and applyPendingScroll both look for the first
     * id at or below a target.
     */
    private var tweets: List<Tweet> = emptyList()
    private var loading = false
    /**
     * Id of the newest tweet read. It is written on the main thread and read by the presenter on
     * the io thread when scrolling goes idle.
     */
    @Volatile private var lastReadId: Long? = null
    /**
     * Set by the first updateLastRead call, which alone may take an id regardless of the current
     * mark.
     */
    private var storedLastReadSeen = false
    /**
     * Set when restoreState received a scroll state; the first stored id then leaves the scroll
     * alone.
     */
    private var scrollRestored = false
    /**
     * Where the list goes once there are tweets to show.
     */
    private var pendingScroll: ColumnScrollState? = null

    /**
     * Runs before the views below are looked up.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_column, this, true)
    }

    private val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
    private val list = findViewById<RecyclerView>(R.id.list)
    private val scrollbar = findViewById<ColumnScrollbar>(R.id.scrollbar)
    /**
     * Row events go to the presenter attached at that moment and are dropped when none is.
     */
    private val adapter = ColumnAdapter(context, list, columnAnimator, { presenter?.onColumnEvent(it) }, onPeek)

    init {
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.itemAnimator = columnAnimator
        list.addItemDecoration(TweetDividerDecoration.divider(context))
        // Also called after each layout with dy = 0.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onListScrolled(dy)
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new presenter per attach, started at once and stopped and dropped on detach.
        presenter = ColumnPresenter.from(column, this).apply { start() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter?.stop()
        presenter = null
    }

    private fun onListScrolled(dy: Int) {
        val first = layoutManager.findFirstVisibleItemPosition()
        // The top row counts as read. The position only moves towards newer tweets.
        tweets.getOrNull(first)?.let {
            val current = lastReadId
            // Example: with lastReadId 100, a top tweet with id 120 sets the mark to 120;
            // scrolling back down to id 90 leaves it at 120.
            if (current == null || it.id > current) lastReadId = it.id
        }
        updateUnread()
        // Only when scrolling down. It fires when the first visible index comes within 6 of
        // tweets.size minus the visible rows: with 50 tweets and 10 rows it fires once first
        // reaches 34, and again on every later scroll event down there.
        if (dy > 0 && tweets.size - list.childCount <= first + 6) {
            presenter?.loadMore()
        }
    }

    /**
     * The tweets newer than the last read one sit above it, since the list is newest first.
     */
    private fun updateUnread() {
        val lastRead = lastReadId
        // The index of the first tweet at or below the mark is the count of newer tweets above it;
        // none found means every tweet is newer. Example: ids [130,120,100,90] and mark 110 give
        // 2; a mark of 50 gives 4.
        val count = if (lastRead == null) 0 else tweets.indexOfFirst { it.id <= lastRead }.let {
            if (it < 0) tweets.size else it
        }
        if (tweets.isNotEmpty()) {
            scrollbar.update(tweets.size, maxOf(layoutManager.findFirstVisibleItemPosition(), 0), count)
        }
        // Only changes are emitted, since this runs on every scroll event.
        if (unread.value != count) unread.onNext(count)
    }

    private fun currentScrollState(): ColumnScrollState? {
        // Anchors on the top tweet's id and its offset from the top padding, so inserts above keep
        // the place. Returns null when no row is visible.
        val position = layoutManager.findFirstVisibleItemPosition()
        val tweet = tweets.getOrNull(position) ?: return null
        val offset = (layoutManager.findViewByPosition(position)?.top ?: 0) - list.paddingTop
        return ColumnScrollState(tweet.id, offset)
    }

    private fun scrollTo(state: ColumnScrollState) {
        pendingScroll = state
        applyPendingScroll()
    }

    private fun applyPendingScroll() {
        val state = pendingScroll ?: return
        // With no tweets, the state waits for the next showTweets.
        if (tweets.isEmpty()) return
        pendingScroll = null
        // The tweet itself, or the next older one when it is no longer in the column.
        val position = tweets.indexOfFirst { it.id <= state.scrollItemId }
        // No tweet at or below the anchor means it is older than all of them, so the list goes to
        // the last tweet. Example: ids [130,120,100] and anchor 110 give index 2 (id 100).
        layoutManager.scrollToPositionWithOffset(if (position < 0) tweets.lastIndex else position, state.scrollOffset)
    }

    /**
     * Falls back to a pending scroll not yet applied, so a state restored before tweets arrive is
     * saved again.
     */
    override fun saveState(): Parcelable? = currentScrollState() ?: pendingScroll

    override fun restoreState(state: Parcelable?) {
        if (state is ColumnScrollState) {
            scrollRestored = true
            scrollTo(state)
        }
    }

    override fun goToTop() {
        // Clearing the pending target stops a later showTweets from pulling the list back.
        pendingScroll = null
        list.scrollToPosition(0)
    }

    override fun getColumn(): Column? = column

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        displayedChild = if (loading) CHILD_LOADING else CHILD_LIST
    }

    override fun unreadCount(): Observable<Int>? = unread.asObservable()

    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(context)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(context)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(context, user)
    }

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(context, tweet)
    }

    override fun onRefresh(): Observable<Unit> = RxSwipeRefreshLayout.refreshes(refresh).map { Unit }

    override fun refreshFinished() {
        refresh.isRefreshing = false
    }

    override fun scrollIdle(): Observable<Unit> = RxRecyclerView.scrollStateChanges(list)
            .filter { it == RecyclerView.SCROLL_STATE_IDLE }
            .map { Unit }

    override fun showTweets(tweets: List<Tweet>) {
        // The top tweet keeps its place when newer tweets come in above it.
        if (pendingScroll == null) pendingScroll = currentScrollState()
        // Replaced before applyPendingScroll, which searches the new list for the anchor.
        this.tweets = tweets
        adapter.setItems(tweets)
        applyPendingScroll()
        if (!loading) displayedChild = CHILD_LIST
        // Recomputed because new tweets above the mark raise the count.
        updateUnread()
    }

    override fun showRetweetSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
    }

    override fun reply(tweet: Tweet) {
        ComposeActivity.reply(context, tweet)
    }

    override fun quote(tweet: Tweet) {
        ComposeActivity.quote(context, tweet)
    }

    override fun showTweetActions(tweet: Tweet) {
        // The context must be a FragmentActivity, or this cast throws; the other dialogs rely on
        // the same.
        TweetActionsDialog.create(tweet).show((context as FragmentActivity).supportFragmentManager, null)
    }

    override fun showRetweetChooser(tweet: Tweet) {
        val dialog = RetweetChooser.newInstance(tweet)
        // The choice goes to the presenter attached when the user picks and is dropped if none is.
        dialog.onRetweet = { account, chosenTweet -> presenter?.retweet(account, chosenTweet) }
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show((context as FragmentActivity).supportFragmentManager, null)
    }

    override fun lastRead(): Long? = lastReadId

    /**
     * The first stored position places the list, unless a saved scroll state already did. After
     * that only a newer position (the reading-position marker of another device) moves it.
     */
    override fun updateLastRead(tweetId: Long) {
        val firstStored = !storedLastReadSeen
        storedLastReadSeen = true
        // The column has no read position yet.
        if (tweetId <= 0) return
        val current = lastReadId
        // Example: with a current mark of 100, a stored 120 moves the mark and the list, while 90
        // is ignored. On the first call any positive id is taken unless a scroll state was
        // restored and a mark already exists.
        if ((firstStored && !scrollRestored) || current == null || tweetId > current) {
            lastReadId = tweetId
            // After a restored scroll state, the first stored id sets only the read mark and the
            // restored place stays.
            if (!(firstStored && scrollRestored)) scrollTo(ColumnScrollState(tweetId, 0))
            updateUnread()
        }
    }

    companion object {
        // Children of R.layout.view_column
        private const val CHILD_LOADING = 0
        private const val CHILD_LIST = 1
    }
}
