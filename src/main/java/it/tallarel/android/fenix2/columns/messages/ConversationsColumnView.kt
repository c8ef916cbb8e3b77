/*
 * Builds the conversations list straight from the local direct-message store, with no presenter.
 * On attach the view subscribes to the account's conversations query, and each emission replaces
 * the adapter's rows and applies any pending scroll. A pull to refresh runs the messages updater
 * on an io thread. Fresh data comes back only through that same query, and the spinner is cleared
 * when the update ends. The scroll place is saved as the other user's id plus a pixel offset and
 * kept pending until rows exist. Both subscriptions share one composite, remade on attach and
 * unsubscribed on detach.
 */
package it.tallarel.android.fenix2.columns.messages

import android.content.Context
import android.os.Parcelable
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jakewharton.rxbinding.support.v4.widget.RxSwipeRefreshLayout

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.columns.view.ColumnScrollState
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.messages.MessagesUpdater
import it.tallarel.android.fenix2.messages.buildStyledText
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.getStyledColor

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * The messages column: the current account's conversations, the most recent first, each with its
 * last message and unread count. A tap opens the conversation and pulling refreshes the messages.
 * The column is null when the list is shown in its own activity.
 */
class ConversationsColumnView(
        context: Context,
        private val column: Column?,
        private val onPeek: (PeekEvent) -> Unit
) : BaseColumnView(context) {

    /**
     * Read once at construction, so an account switch does not change what this view shows.
     */
    private val account = FenixApp.settings.currentAccount
    private val directMessages = FenixApp.database.directMessages
    /**
     * Replaced on each attach, since an unsubscribed CompositeSubscription unsubscribes anything
     * added to it afterwards.
     */
    private var subscriptions = CompositeSubscription()
    private val layoutManager = LinearLayoutManager(context)
    private val adapter = ConversationsAdapter()
    /**
     * Only setLoading writes it; while true, showConversations leaves the loading child on screen.
     */
    private var loading = false
    /**
     * Where the list goes once there are conversations to show.
     */
    private var pendingScroll: ColumnScrollState? = null

    /**
     * Runs before the views below are looked up.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_conversations_column, this, true)
    }

    private val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
    private val list = findViewById<RecyclerView>(R.id.list)

    init {
        list.layoutManager = layoutManager
        list.adapter = adapter
        // The row position argument is ignored; the detail screen is opened for the other user of
        // the conversation.
        adapter.onItemClick = { conversation, _ ->
            ConversationDetailActivity.start(context, conversation.lastMessage.user)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscriptions = CompositeSubscription()

        // Every emission replaces the whole list and is observed on the main thread, because it
        // touches the adapter and the layout manager.
        directMessages.getConversations(account.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showConversations(it) }, { Timber.e(it, "Cannot retrieve conversations") })
                .addTo(subscriptions)

        // New messages reach the list through the conversations query above.
        RxSwipeRefreshLayout.refreshes(refresh)
                .observeOn(Schedulers.io())
                .doOnNext {
                    // Runs synchronously on an io thread in doOnNext, so the spinner stays until
                    // update() returns or throws.
                    MessagesUpdater(FenixApp.api.twitterClient(), directMessages, FenixApp.database.userStore).update()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ refresh.isRefreshing = false }, {
                    refresh.isRefreshing = false
                    Timber.e(it, "There was a fatal error when updating messages")
                })
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.unsubscribe()
    }

    private fun showConversations(conversations: List<Conversation>) {
        // Rows are replaced before the pending scroll looks for its user among them.
        adapter.set(conversations)
        applyPendingScroll()
        if (!loading) displayedChild = CHILD_LIST
    }

    /**
     * A conversation is kept by the id of the other user, since its last message changes.
     */
    private fun applyPendingScroll() {
        val state = pendingScroll ?: return
        // With no rows yet, the state waits for the next query emission.
        if (adapter.size() == 0) return
        pendingScroll = null
        // The match is on the other user's id. If no conversation has it, the result is below 0
        // and the list stays put.
        val position = adapter.findPosition { it.lastMessage.user.id == state.scrollItemId }
        if (position > -1) layoutManager.scrollToPositionWithOffset(position, state.scrollOffset)
    }

    override fun saveState(): Parcelable? {
        val position = layoutManager.findFirstVisibleItemPosition()
        // With no visible row (-1) or an index past the rows, the pending state is returned, which
        // may be null.
        if (position < 0 || position >= adapter.size()) return pendingScroll
        val offset = (layoutManager.findViewByPosition(position)?.top ?: 0) - list.paddingTop
        // The offset is measured from the top padding and is negative when the row is partly
        // scrolled above the list.
        return ColumnScrollState(adapter[position].lastMessage.user.id, offset)
    }

    override fun restoreState(state: Parcelable?) {
        if (state is ColumnScrollState) {
            pendingScroll = state
            applyPendingScroll()
        }
    }

    override fun goToTop() {
        pendingScroll = null
        list.scrollToPosition(0)
    }

    override fun getColumn(): Column? = column

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        displayedChild = if (loading) CHILD_LOADING else CHILD_LIST
    }

    /**
     * Comes from the store for the account, so it does not depend on scrolling.
     */
    override fun unreadCount(): Observable<Int>? = directMessages.getUnreadCount(account.id)

    /**
     * An inner class, so the long-press listener can reach onPeek.
     */
    private inner class ConversationsAdapter : MutableListAdapter<Conversation, ConversationViewHolder>() {

        override fun rowLayout(viewType: Int): Int = R.layout.view_conversation_row

        override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ConversationViewHolder {
            val holder = ConversationViewHolder(view)
            // The user is read at long-press time, since the holder may be bound to another row.
            holder.avatar.setOnLongClickListener {
                val position = holder.adapterPosition
                // NO_POSITION means the holder has no current row; the press is then consumed
                // without a peek.
                if (position != RecyclerView.NO_POSITION) onPeek(PeekEvent.UserPeek(get(position).lastMessage.user))
                true
            }
            return holder
        }
    }

    private class ConversationViewHolder(view: View) : MutableListAdapter.ViewHolder<Conversation>(view) {

        /**
         * Resolved once per holder and reused on every bind.
         */
        private val colorAccent = view.context.getStyledColor(R.attr.colorAccent)
        private val dateFormatter = RelativeDateFormatter()

        val avatar = view.findViewById<ImageView>(R.id.avatar)
        private val username = view.findViewById<TextView>(R.id.username)
        private val userScreenName = view.findViewById<TextView>(R.id.userScreenName)
        private val text = view.findViewById<TextView>(R.id.lastMessage)
        private val time = view.findViewById<TextView>(R.id.time)
        private val unreadCount = view.findViewById<TextView>(R.id.unreadCount)

        override fun bindTo(value: Conversation) {
            val message = value.lastMessage
            // The message's user is the other side of the conversation, for sent messages too.
            message.user.showProfileImage(itemView.context, avatar)
            username.text = message.user.name
            userScreenName.text = "@${message.user.screenName}"
            text.text = buildStyledText(message, colorAccent)
            time.text = dateFormatter.format(message.time)
            // Rows are recycled, so the count is hidden rather than left from another row.
            if (value.unreadCount > 0) {
                unreadCount.text = value.unreadCount.toString()
                unreadCount.visible()
            } else {
                unreadCount.gone()
            }
        }
    }

    companion object {
        // Children of R.layout.view_conversations_column
        private const val CHILD_LOADING = 0
        private const val CHILD_LIST = 1
    }
}
