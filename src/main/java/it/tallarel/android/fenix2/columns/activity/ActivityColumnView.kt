/*
 * Shows the interactions column in a RecyclerView and keeps two pieces of state in step with the
 * list: the last-read item and a pending scroll target. A presenter built on attach pushes items
 * through showActivity. The view hands refreshes, idle scrolls and row events back to that
 * presenter. Scrolling moves lastReadId up to the top visible item, and updateUnread turns that
 * item's list position into the unread count for the scrollbar and the unread subject. On attach,
 * the stored last-read id is fetched on io and fed to updateLastRead. A restored scroll state
 * outranks that stored id.
 */
package it.tallarel.android.fenix2.columns.activity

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
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnScrollState
import it.tallarel.android.fenix2.columns.view.ColumnScrollbar
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.RetweetChooser
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.ActivityDividerDecoration
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * The interactions column: likes, retweets and follows of the account merged with its mentions,
 * newest first, with pull to refresh and the last-read position. Items are not ordered by id, so
 * the position is followed by place in the list: what sits above the last read item is unread.
 */
class ActivityColumnView(
        context: Context,
        private val column: Column,
        onPeek: (PeekEvent) -> Unit
) : BaseColumnView(context), ActivityColumnPresenter.View {

    /**
     * Created on attach and dropped on detach, since a stopped presenter cannot start again.
     */
    private var presenter: ActivityColumnPresenter? = null
    /**
     * Holds only the stored-position fetch. Unsubscribed on detach, so a late result cannot touch
     * a detached view.
     */
    private var subscriptions = CompositeSubscription()
    /**
     * Given to both the list and the adapter, so the adapter works with the animator the list
     * actually uses.
     */
    private val columnAnimator = ColumnAnimator()
    private val layoutManager = LinearLayoutManager(context)
    /**
     * A BehaviorSubject seeded with 0, so each new unreadCount subscriber gets the latest count at
     * once.
     */
    private val unread = BehaviorSubject.create(0)
    /**
     * The list last passed to showActivity, set together with the adapter's rows. All position
     * lookups run against it.
     */
    private var items: List<AccountInteraction> = emptyList()
    /**
     * While true, showActivity leaves the loading child on screen; setLoading(false) switches to
     * the list.
     */
    private var loading = false
    /**
     * Id of the newest item read. It is written on the main thread and read by the presenter on
     * the io thread when scrolling goes idle.
     */
    @Volatile private var lastReadId: Long? = null
    /**
     * Set by the first updateLastRead call, which is the only call allowed to place the read mark
     * regardless of the current one.
     */
    private var storedLastReadSeen = false
    /**
     * Set when restoreState received a scroll state; the first stored last-read id then leaves the
     * scroll alone.
     */
    private var scrollRestored = false
    /**
     * Where the list goes once there are items to show.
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
     * Row events go to whichever presenter is attached at that moment; with none attached they are
     * dropped.
     */
    private val adapter = ActivityColumnAdapter(context, list, columnAnimator, { presenter?.onColumnEvent(it) }, onPeek)

    init {
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.itemAnimator = columnAnimator
        list.addItemDecoration(ActivityDividerDecoration(context))
        // Also called after each layout with dy = 0.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onListScrolled()
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new presenter on every attach, paired with the stop() and null in
        // onDetachedFromWindow.
        val presenter = ActivityColumnPresenter(column, this)
        this.presenter = presenter
        presenter.start()
        // A fresh composite is needed because the previous one was unsubscribed on detach, and an
        // unsubscribed CompositeSubscription immediately unsubscribes anything added to it.
        subscriptions = CompositeSubscription()
        // The stored position is read off the main thread, then placed like a pushed one.
        Observable.fromCallable { presenter.getLastRead() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it?.let { updateLastRead(it) } }, { Timber.e(it, "Cannot read last read position of $column") })
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.unsubscribe()
        presenter?.stop()
        presenter = null
    }

    /**
     * Returns the index of the item with that id, or -1 for a null id or an id not in items. Items
     * are not sorted by id, so read positions are compared by index instead.
     */
    private fun positionOf(id: Long?): Int = if (id == null) -1 else items.indexOfFirst { it.id == id }

    private fun onListScrolled() {
        // This is -1 when no row is visible, and getOrNull then skips the update.
        val first = layoutManager.findFirstVisibleItemPosition()
        // The top row counts as read. The position only moves towards newer items.
        items.getOrNull(first)?.let {
            val current = positionOf(lastReadId)
            // Example: last read at index 5 and top row at 2, so lastReadId becomes the item at 2;
            // scrolling back to 8 leaves it at 5. A lastReadId missing from items (current = -1)
            // is replaced by the top row.
            if (current < 0 || first < current) lastReadId = it.id
        }
        updateUnread()
    }

    private fun updateUnread() {
        // The last read item's index equals the number of newer items above it; -1 (no id, or id
        // not found) becomes 0. Example: last read at index 3 gives 3 unread.
        val count = maxOf(positionOf(lastReadId), 0)
        // The scrollbar gets the total, the first visible index clamped to 0, and the unread
        // count; it is left alone while the list is empty.
        if (items.isNotEmpty()) {
            scrollbar.update(items.size, maxOf(layoutManager.findFirstVisibleItemPosition(), 0), count)
        }
        // Only changes are emitted, since this runs on every scroll event.
        if (unread.value != count) unread.onNext(count)
    }

    /**
     * Anchors on the top visible item's id, not its index, so the place survives items inserted
     * above it. Returns null when no row is visible.
     */
    private fun currentScrollState(): ColumnScrollState? {
        val position = layoutManager.findFirstVisibleItemPosition()
        val item = items.getOrNull(position) ?: return null
        // Measured from the top padding; negative when the row is partly scrolled above the list.
        val offset = (layoutManager.findViewByPosition(position)?.top ?: 0) - list.paddingTop
        return ColumnScrollState(item.id, offset)
    }

    private fun scrollTo(state: ColumnScrollState) {
        // If items is still empty, the state stays stored and the next showActivity applies it.
        pendingScroll = state
        applyPendingScroll()
    }

    /**
     * An item that is no longer in the list leaves the list where it is.
     */
    private fun applyPendingScroll() {
        val state = pendingScroll ?: return
        // An empty list keeps the state pending. Once items exist, the state is used once and
        // cleared, whether or not its item is found.
        if (items.isEmpty()) return
        pendingScroll = null
        val position = positionOf(state.scrollItemId)
        if (position > -1) layoutManager.scrollToPositionWithOffset(position, state.scrollOffset)
    }

    /**
     * Falls back to a pending scroll not yet applied, so a state restored before any items arrive
     * survives another save.
     */
    override fun saveState(): Parcelable? = currentScrollState() ?: pendingScroll

    override fun restoreState(state: Parcelable?) {
        if (state is ColumnScrollState) {
            scrollRestored = true
            scrollTo(state)
        }
    }

    override fun goToTop() {
        // Clearing the pending target stops a later showActivity from pulling the list back down.
        pendingScroll = null
        list.scrollToPosition(0)
    }

    override fun getColumn(): Column? = column

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        displayedChild = if (loading) CHILD_LOADING else CHILD_LIST
    }

    override fun unreadCount(): Observable<Int>? = unread.asObservable()

    override fun onRefresh(): Observable<Unit> = RxSwipeRefreshLayout.refreshes(refresh).map { Unit }

    override fun showActivity(activity: List<AccountInteraction>) {
        // The top item keeps its place when newer items come in above it.
        if (pendingScroll == null) pendingScroll = currentScrollState()
        // Replaced before applyPendingScroll, which looks the anchor id up in the new list.
        items = activity
        adapter.setItems(activity)
        applyPendingScroll()
        if (!loading) displayedChild = CHILD_LIST
        // Recomputed because the last-read item's index may have shifted with the new items.
        updateUnread()
    }

    override fun refreshFinished() {
        refresh.isRefreshing = false
    }

    override fun lastRead(): Long? = lastReadId

    /**
     * Only the change to SCROLL_STATE_IDLE passes, not dragging or settling.
     */
    override fun scrollIdle(): Observable<Unit> = RxRecyclerView.scrollStateChanges(list)
            .filter { it == RecyclerView.SCROLL_STATE_IDLE }
            .map { Unit }

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(context, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(context, user)
    }

    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(context)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(context)
    }

    override fun reply(tweet: Tweet) {
        ComposeActivity.reply(context, tweet)
    }

    override fun quote(tweet: Tweet) {
        ComposeActivity.quote(context, tweet)
    }

    override fun showTweetActions(tweet: Tweet) {
        // The context must be a FragmentActivity, or this cast throws; the same holds for the
        // other dialogs.
        TweetActionsDialog.create(tweet).show((context as FragmentActivity).supportFragmentManager, null)
    }

    override fun showRetweetChooser(tweet: Tweet) {
        val dialog = RetweetChooser.newInstance(tweet)
        // The chosen account and tweet go to the presenter attached when the user picks; with none
        // attached the choice is dropped.
        dialog.onRetweet = { account, chosenTweet -> presenter?.retweet(account, chosenTweet) }
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }

    override fun showRetweetSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show((context as FragmentActivity).supportFragmentManager, null)
    }

    /**
     * The first stored position places the list, unless a saved scroll state already did. After
     * that only a newer position moves it.
     */
    private fun updateLastRead(id: Long) {
        val firstStored = !storedLastReadSeen
        storedLastReadSeen = true
        // Ids of 0 or below mean no stored position, yet this call still used up the first-stored
        // case above.
        if (id <= 0) return
        val current = positionOf(lastReadId)
        val position = positionOf(id)
        // Takes the id in three cases: the first stored id when no state was restored; a current
        // mark missing from items; or an id in the list above the current one. Example: current at
        // index 4 and stored id at 1, so it moves to 1; a stored id at 6 or absent is ignored.
        if ((firstStored && !scrollRestored) || current < 0 || (position > -1 && position < current)) {
            lastReadId = id
            // After a restored scroll state, the first stored id only sets the read mark; later
            // accepted ids also scroll there.
            if (!(firstStored && scrollRestored)) scrollTo(ColumnScrollState(id, 0))
            updateUnread()
        }
    }

    companion object {
        // Children of R.layout.view_column
        private const val CHILD_LOADING = 0
        private const val CHILD_LIST = 1
    }
}
