/*
 * A navigation drawer that builds its menu from data supplied by NavigationPresenter and sends
 * taps to columns, activities or account actions. The presenter is started when the view attaches
 * to a window and stopped when it detaches; in between it calls showColumns and showAccounts,
 * which rebuild the navigationList container and the accounts bottom sheet. Each row built by
 * addNavigationRow stores its id both as a tag and as its view id, and pageSelected and
 * updateUnreadCount use these to find rows later. Logging out deletes the current account's data
 * in one transaction, selects another account and restarts at the welcome screen.
 */
package it.tallarel.android.fenix2.navigation

import android.content.Context
import android.content.Intent
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.filters.FiltersActivity
import it.tallarel.android.fenix2.lists.TwitterListActivity
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.settings.SettingsActivity
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.extension.toggle

class NavigationView(context: Context, attrs: AttributeSet)
    : CoordinatorLayout(context, attrs), NavigationPresenter.View {

    private val presenter = NavigationPresenter(this)
    /**
     * The cast throws ClassCastException unless the view is inflated with a MainActivity as its
     * context, so this view can only be used inside that activity.
     */
    internal val activity = context as MainActivity
    /**
     * Resolved once from the theme and reused to tint every row icon and the expander arrows.
     */
    private val iconTintColor = context.getStyledColor(android.R.attr.textColorSecondary)
    /**
     * Null until onFinishInflate wraps the bottomSheet layout; close() and the header click use
     * safe calls, so they do nothing before then.
     */
    private var accountsSheet: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Shared by every row from addNavigationRow. It closes the drawer first and, 260 ms later,
     * reads the row's tag: four fixed resource ids open activities, and any other value is taken
     * as a column index for showColumn. For example, the third column row carries tag 2, so
     * tapping it calls showColumn(2).
     */
    private val onRowClickListener: (View) -> Unit = { row: View ->
        activity.closeDrawer()
        // Navigate after a short delay, once the drawer has started closing
        postDelayed({
            // addNavigationRow sets this tag on every row it creates, so the Int cast holds for
            // those rows.
            val id = row.getTag(R.id.tag_column_id) as Int
            when (id) {
                R.id.navigation_profile ->
                    context.startActivity(Intent(context, ProfileActivity::class.java))
                R.id.navigation_messages ->
                    context.startActivity(Intent(context, ConversationsActivity::class.java))
                R.id.navigation_mute_filters ->
                    context.startActivity(Intent(context, FiltersActivity::class.java))
                R.id.navigation_settings ->
                    context.startActivity(Intent(context, SettingsActivity::class.java))
                else -> activity.showColumn(id)
            }
        }, 260)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The account list needs a layout manager before showAccounts assigns an adapter, or the
        // RecyclerView lays out no items.
        findViewById<RecyclerView>(R.id.secondaryAccounts).apply {
            layoutManager = LinearLayoutManager(context)
        }
        accountsSheet = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottomSheet))
        accountsSheet?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // The indicator reads 0 degrees only when the sheet is collapsed, and 180 in every
            // other state, including dragging and settling.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> findViewById<ImageView>(R.id.bottomSheetIndicator).rotation = 0f
                    else -> findViewById<ImageView>(R.id.bottomSheetIndicator).rotation = 180f
                }
            }
        })

        findViewById<LinearLayout>(R.id.bottomSheetHeader).setOnClickListener { accountsSheet?.toggle() }
        findViewById<FrameLayout>(R.id.addAccount).setOnClickListener { context.startActivity(Intent(context, LoginActivity::class.java)) }
        findViewById<FrameLayout>(R.id.logOut).setOnClickListener { confirmLogout() }
    }

    private fun confirmLogout() {
        // The message names the current account's screen name, and logout runs only from the
        // dialog's confirm listener.
        val text = activity.getString(R.string.confirm_log_out, FenixApp.settings.currentAccount.screenName)
        val dialog = ConfirmDialog.newInstance(0, text, activity.getString(R.string.log_out))
        dialog.onConfirmListener = { _, _ ->
            logout()
        }
        dialog.show(activity.supportFragmentManager, null)
    }

    /**
     * Removes the current account and all of its columns, tweets, searches, activities, mentions,
     * lists and messages inside a single transaction, which `use` closes at the end of the block.
     * It then switches to the first remaining account, or stores -1L when none remain, before
     * opening the welcome screen.
     */
    fun logout() {
        val account = FenixApp.settings.currentAccountId
        FenixApp.database.accountStore.newTransaction().use { transaction ->
            FenixApp.database.accountStore.remove(account)
            FenixApp.database.columnStore.removeAccountColumns(account)
            FenixApp.database.tweetStore.removeAccountTweets(account)
            FenixApp.database.savedSearches.deleteAll(account)
            FenixApp.database.activities.remove(account)
            FenixApp.database.mentions.remove(account)
            FenixApp.database.twitterLists.deleteAll(account)
            FenixApp.database.directMessages.deleteAll(account)
            transaction.markSuccessful()

            // This query runs after the removals and inside the same transaction.
            val nextAccount = FenixApp.database.accountStore.getImmediate()?.firstOrNull()
            if (nextAccount != null) {
                FenixApp.settings.currentAccountId = nextAccount.id
            } else {
                FenixApp.settings.currentAccountId = -1L
            }
            val i = Intent(context, WelcomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK finishes the existing task, including
            // MainActivity, so Back cannot return to the removed account's screens.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(i)
        }
    }

    fun close() {
        accountsSheet?.collapse()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.stop()
    }

    /**
     * Rebuilds the whole list on every call; removeAllViews comes first so repeated calls do not
     * stack duplicate rows. The order is: column rows tagged by index, a separator, messages,
     * lists, saved searches, a separator, and then profile, mute filters and settings.
     */
    override fun showColumns(navigation: Navigation) {
        findViewById<LinearLayout>(R.id.navigationList).removeAllViews()

        for ((index, pair) in navigation.columns.withIndex()) {
            val column = pair.first
            val unreadCount = pair.second
            addNavigationRow(
                    column.getLabel(context),
                    column.type.icon,
                    unreadCount,
                    index)
        }

        addNavigationSeparator()

        // When the user already has a MESSAGES column, its column row takes the place of the fixed
        // messages entry.
        val messages = navigation.columns.firstOrNull {
            it.first.type == Column.Type.MESSAGES
        }
        if (messages == null) {
            addNavigationRow(
                    context.getString(R.string.messages),
                    R.drawable.ic_message,
                    0,
                    R.id.navigation_messages)
        }

        addListsGroup(navigation.twitterLists)
        addSavedSearchesGroup(navigation.savedSearches)

        addNavigationSeparator()

        addNavigationRow(
                context.getString(R.string.profile),
                R.drawable.ic_person,
                0,
                R.id.navigation_profile)
        addNavigationRow(
                context.getString(R.string.mute_filters),
                R.drawable.ic_filter,
                0,
                R.id.navigation_mute_filters)
        addNavigationRow(
                context.getString(R.string.settings),
                R.drawable.ic_settings,
                0,
                R.id.navigation_settings)
    }

    /**
     * The row is inflated against the list only to get layout params (attachToRoot is false) and
     * is then added by hand. rowId becomes both the tag, read by the click listener and
     * pageSelected, and the view id, looked up by updateUnreadCount.
     */
    private fun addNavigationRow(label: String,
                                 iconRes: Int,
                                 unreadCount: Int,
                                 rowId: Int): View {
        val inflater = LayoutInflater.from(context)
        val rowView = inflater.inflate(
                R.layout.item_navigation,
                findViewById<LinearLayout>(R.id.navigationList),
                false)
        rowView.findViewById<ImageView>(R.id.nav_icon)?.setImageResource(iconRes)
        rowView.findViewById<ImageView>(R.id.nav_icon)?.tint(iconTintColor)
        rowView.findViewById<TextView>(R.id.nav_label)?.text = label

        val unreadView = rowView.findViewById<TextView>(R.id.nav_unread)
        // Zero or negative counts hide the badge entirely rather than showing 0.
        if (unreadCount > 0) {
            unreadView.text = unreadCount.toString()
            unreadView.visible()
        } else {
            unreadView.gone()
        }

        findViewById<LinearLayout>(R.id.navigationList).addView(rowView)
        rowView.setOnClickListener { onRowClickListener(rowView) }
        rowView.setTag(R.id.tag_column_id, rowId)
        rowView.id = rowId

        return rowView
    }

    private fun addSavedSearchesGroup(savedSearches: List<SavedSearch>) {
        // Unlike lists, an empty saved-search set adds no group header at all.
        if (savedSearches.isEmpty()) return
        val root = addExpandableRow(
                context.getString(R.string.saved_searches),
                R.drawable.ic_search,
                R.id.navigation_saved_searches) as ViewGroup
        val expander = root.getChildAt(0)
        // Child 0 is the header, and children 1 onward are the entries. The open or closed state
        // is read from child 1; with no child 1 the range 1..0 is empty and nothing changes. For
        // example, a header plus 3 searches gives childCount 4, so children 1 to 3 are all hidden,
        // or all shown.
        val toggleChildren = {
            TransitionManager.beginDelayedTransition(this, null)
            val expanded = root.getChildAt(1)?.isVisible() ?: true
            for (i in 1..root.childCount-1) {
                val child = root.getChildAt(i)
                if (expanded) {
                    child.gone()
                } else {
                    child.visible()
                }
            }
        }

        val inflater = LayoutInflater.from(context)
        for (savedSearch in savedSearches) {
            val tv = inflater.inflate(
                    R.layout.item_navigation_child,
                    root,
                    false) as TextView
            tv.text = savedSearch.query
            // Entries start hidden, so the group first appears collapsed.
            tv.gone()
            tv.setOnClickListener {
                SearchActivity.start(context, savedSearch.query)
                // Collapsing the group after a tap leaves it closed the next time the drawer
                // opens.
                toggleChildren()
                activity.closeDrawer()
            }
            root.addView(tv)
        }
        expander.setOnClickListener { toggleChildren() }
    }

    /**
     * This group is always added. With no lists, the expander turns into an add icon that creates
     * a list. Otherwise every list entry, plus a trailing create-list entry, starts hidden and is
     * toggled together.
     */
    private fun addListsGroup(lists: List<TwitterList>) {
        val root = addExpandableRow(
                context.getString(R.string.lists),
                R.drawable.ic_list,
                R.id.navigation_lists) as ViewGroup
        val expander = root.getChildAt(0)
        val toggleChildren = {
            TransitionManager.beginDelayedTransition(this, null)
            val expanded = root.getChildAt(1)?.isVisible() ?: true
            for (i in 1..root.childCount-1) {
                val child = root.getChildAt(i)
                if (expanded) {
                    child.gone()
                } else {
                    child.visible()
                }
            }
        }

        val inflater = LayoutInflater.from(context)
        if (lists.isEmpty()) {
            root.findViewById<ImageView>(R.id.nav_expander)?.setImageResource(R.drawable.ic_add)
            expander.setOnClickListener { activity.createList() }
        } else {
            for (list in lists) {
                val tv = inflater.inflate(
                        R.layout.item_navigation_child,
                        root,
                        false) as TextView
                tv.text = list.name
                tv.gone()
                tv.setOnClickListener {
                    TwitterListActivity.start(context, list)
                    toggleChildren()
                    activity.closeDrawer()
                }
                root.addView(tv)
            }

            // Added last, so the create-list entry sits below the lists and is included in the
            // same toggle range.
            val tv = inflater.inflate(
                    R.layout.item_navigation_create_list,
                    root,
                    false) as TextView
            tv.gone()
            tv.setOnClickListener { activity.createList() }
            root.addView(tv)
            expander.setOnClickListener { toggleChildren() }
        }
    }

    /**
     * Callers cast the result to ViewGroup and treat child 0 as the clickable header. No tag is
     * set here, so pageSelected never marks this row selected, and onRowClickListener is never
     * attached to it.
     */
    private fun addExpandableRow(label: String,
                                 iconRes: Int,
                                 rowId: Int): View {
        val inflater = LayoutInflater.from(context)
        val rowView = inflater.inflate(
                R.layout.item_expandable_navigation,
                findViewById<LinearLayout>(R.id.navigationList),
                false)
        rowView.findViewById<ImageView>(R.id.nav_icon)?.setImageResource(iconRes)
        rowView.findViewById<ImageView>(R.id.nav_icon)?.tint(iconTintColor)
        rowView.findViewById<ImageView>(R.id.nav_expander)?.tint(iconTintColor)
        rowView.findViewById<TextView>(R.id.nav_label)?.text = label

        findViewById<LinearLayout>(R.id.navigationList).addView(rowView)

        return rowView
    }

    private fun addNavigationSeparator() {
        val inflater = LayoutInflater.from(context)
        val separator = inflater.inflate(
                R.layout.item_navigation_separator,
                findViewById<LinearLayout>(R.id.navigationList),
                false)
        findViewById<LinearLayout>(R.id.navigationList).addView(separator)
    }

    override fun showAccounts(accounts: List<Account>, currentAccountId: Long) {
        // The sheet lists only the other accounts, and tapping one asks the presenter to switch to
        // it.
        val list = accounts.filter { it.id != currentAccountId }
        val adapter = AccountAdapter(list)
        findViewById<RecyclerView>(R.id.secondaryAccounts).adapter = adapter
        adapter.onItemClick = { a, _ ->
            presenter.switchToAccount(a)
        }

        val current = accounts.firstOrNull { it.id == currentAccountId }
        // If the current id is absent from the list, the header keeps whatever it showed before.
        if (current != null) {
            findViewById<TextView>(R.id.currentAccountName).text = current.name
            findViewById<TextView>(R.id.currentAccountScreenName).text = "@${current.screenName}"
            Glide.with(context).load(current.profileImageUrl).into(findViewById<AvatarView>(R.id.currentAccountAvatar))
        }
    }

    override fun restart() {
        activity.switchAccount()
    }

    /**
     * Marks as selected only the rows whose tag equals the page position. Separators and group
     * headers have no tag, and the fixed rows carry resource ids, so position 1 selects just the
     * second column row.
     */
    fun pageSelected(position: Int) {
        val container = findViewById<LinearLayout>(R.id.navigationList)
        (0..container.childCount - 1)
                .map { container.getChildAt(it) }
                .forEach {
                    val columnId = it.getTag(R.id.tag_column_id)
                    it.isSelected = columnId == position
                }
    }

    fun updateUnreadCount(position: Int, unreadCount: Int) {
        // Column rows use their index as their view id, so this finds the row for a page.
        // findViewById searches this view's whole hierarchy, and if nothing matches, the safe
        // calls leave the counter untouched.
        val navigationItem = findViewById<View>(position)
        val counter = navigationItem?.findViewById<TextView>(R.id.nav_unread)
        if (unreadCount > 0) {
            counter?.text = unreadCount.toString()
            counter?.visible()
        } else {
            counter?.gone()
        }
    }
}
