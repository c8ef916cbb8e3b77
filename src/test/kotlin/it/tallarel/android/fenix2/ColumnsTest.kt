/*
 * Drives MainActivity, EditColumnsActivity, the lists screens and the follow prompt under
 * Robolectric against a StubServer that each test fills with users, tweets, lists and messages. A
 * test signs in with signIn, builds the main screen with main and then works through the column
 * pager. Results arrive asynchronously, so every check goes through until, which keeps pumping the
 * main looper until a condition holds. Pages are found by a view id equal to their index. refresh
 * triggers a column's SwipeRefreshLayout listener directly, so assertions wait on what the screen
 * shows instead of on fixed delays.
 */
package it.tallarel.android.fenix2

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import it.tallarel.android.fenix2.columns.FollowDevAccountsService
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.edit.EditColumnsActivity
import it.tallarel.android.fenix2.columns.pager.ColumnPagerAdapter
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.lists.TwitterListActivity
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.notifications.NotificationAction
import it.tallarel.android.fenix2.streaming.AccountStream
import it.tallarel.android.fenix2.user.UserProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ColumnsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server and
     * users, and stop shuts that server down afterwards.
     */
    private val server = StubServer.start()
    /**
     * The returned user id also serves as the account id in Column and in the database stores
     * below.
     */
    private val alice = server.addUser("alice", "Alice")
    private val bob = server.addUser("bob", "Bob")

    @After fun stop() = server.stop()

    /**
     * Advances the main looper's clock by ms and runs whatever becomes due in that span; with the
     * default 0 it runs only tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each round advances looper time by 16 ms and then sleeps 10 ms of real time, so background
     * threads can make progress. The 20 s limit counts wall-clock time, not looper time, and check
     * fails with "timed out" once it passes.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(16); Thread.sleep(10) }
    }
    /** Every text shown under [v]. */
    private fun shown(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("|") { shown(v.getChildAt(it)) }
        else if (v is TextView && v.visibility == View.VISIBLE) v.text.toString() else ""
    /**
     * setup() creates, starts and resumes the activity and runs its first layout; idle then runs
     * the work that was posted during startup.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    private fun pager(main: MainActivity) = main.findViewById<ColumnPagerView>(R.id.columnPager)
    /**
     * Gives the position of the first stored column of that type for alice, or -1 when there is
     * none; the !! throws if no columns are stored for the account.
     */
    private fun index(type: Column.Type) = FenixApp.database.columnStore.getImmediate(alice)!!.indexOfFirst { it.type == type }
    /** Shows the column at [i], pulls it to refresh and waits until it shows [text]. */
    private fun refresh(main: MainActivity, i: Int, text: String) = refresh(main, i) { text in shown(it) }
    /**
     * Works only after the pager has created the page: its child with view id i is looked up once
     * the page exists, and is the value returned.
     */
    private fun refresh(main: MainActivity, i: Int, done: (View) -> Boolean): View {
        main.showColumn(i); idle()
        until { pager(main).findViewById<View>(i) != null }
        val column = pager(main).findViewById<View>(i)
        val layout = column.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { done(column) }
        return column
    }
    private fun rows(column: View) = column.findViewById<RecyclerView>(R.id.list)
    /**
     * Both downTime and eventTime are set to at, and the touch lands at (5, 5) in the view's own
     * coordinates, so timing between calls decides tap, double tap or long press.
     */
    private fun touch(v: View, action: Int, at: Long) = v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 5f, 5f, 0))
    /**
     * Removes the next activity from the shadow's started queue, so each call consumes exactly
     * one. It throws when nothing was started, because the component is read with !!.
     */
    private fun <T> started(main: FragmentActivity, cls: Class<T>) = shadowOf(main).nextStartedActivity.component!!.className == cls.name
    /**
     * Takes the most recently added DialogFragment, limited to the given tag when one is passed,
     * and casts its dialog to the support AlertDialog; it throws when no fragment matches.
     */
    private fun dialog(a: FragmentActivity, tag: String? = null) =
        (a.supportFragmentManager.fragments.last { it is DialogFragment && (tag == null || it.tag == tag) } as DialogFragment).dialog as AlertDialog
    private fun children(v: View) = (v as ViewGroup).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun row(list: View, text: String) = children(list).first { text in shown(it) }
    /**
     * Waits for the dialog list to show a row containing text, then clicks the first such row,
     * passing its child index as the item position.
     */
    private fun pick(dialog: AlertDialog, text: String) = dialog.findViewById<ListView>(R.id.list)!!.let { l ->
        until { children(l).any { text in shown(it) } }
        val r = row(l, text); l.performItemClick(r, l.indexOfChild(r), 0)
    }

    /**
     * The five added columns come after the three default ones, so each column is found with index
     * by its type rather than by a fixed position.
     */
    @Test fun `read a column - each type refreshes, loads older tweets, keeps its position and badge, mute filters hide`() {
        signIn(server, alice, "alice")
        server.follow(alice, bob)
        val carol = server.addUser("carol")
        val store = FenixApp.database.columnStore
        val listId = server.addList(alice, "friends", bob)
        listOf(Column(accountId = alice, type = Column.Type.MENTIONS), Column(accountId = alice, type = Column.Type.LIKES),
            Column(accountId = alice, type = Column.Type.LIST, listId = listId, query = "friends"),
            Column(accountId = alice, type = Column.Type.SEARCH, query = "#kotlin"), Column(accountId = alice, type = Column.Type.FAVORITE_USERS))
            .forEach { store.addColumn(it) }
        // Marking bob as a favourite user is what fills the FAVORITE_USERS column with his tweets.
        FenixApp.database.favoriteUsers.add(alice, User(bob, "Bob", "bob", "https://pbs.twimg.com/bob.png", null, null, false))
        // This keyword filter is why "the spoiler" must never appear in the home column.
        FenixApp.database.filters.add(Filter.Keyword(keyword = "spoiler"))
        // Bob ends up with 8 + 3 = 11 tweets, all shown in alice's home column except the filtered
        // spoiler. Carol's tweets stay out because alice does not follow carol.
        repeat(8) { server.addTweet(bob, "old $it") }
        server.addTweet(bob, "home one"); server.addTweet(bob, "the spoiler"); server.addTweet(bob, "hi @alice")
        server.like(alice, server.addTweet(carol, "liked one"))
        // With 101 matching tweets, the search column's first load holds 100 and a scroll to the
        // end fetches the last one.
        repeat(101) { server.addTweet(carol, "#kotlin $it") }
        val main = main()
        val home = refresh(main, 0, "home one")
        assertFalse("spoiler" in shown(home))
        // New tweets above the read one: the badge counts them and the column keeps its place.
        server.addTweet(bob, "home two"); server.addTweet(bob, "home three")
        store.setLastUpdated(store.getImmediate(alice)!![0].id, java.util.Date(0)) // past the 30 s refresh limit
        // 13 tweets by bob, minus the filtered spoiler, gives 12 rows once the two new tweets have
        // loaded.
        refresh(main, 0) { rows(it).adapter.itemCount == 12 }
        until { main.findViewById<TextView>(R.id.columnUnreadBadge).text.toString() == "2 new tweets" }
        // The two new tweets take positions 0 and 1, so staying on the tweet that was first before
        // means the first visible position is 2.
        assertEquals(2, (rows(home).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        refresh(main, index(Column.Type.MENTIONS), "hi @alice")
        refresh(main, index(Column.Type.LIKES), "liked one")
        // The list holds bob and the favourite user is bob, so both columns must show his newest
        // tweet.
        refresh(main, index(Column.Type.LIST), "home three")
        refresh(main, index(Column.Type.FAVORITE_USERS), "home three")
        val search = refresh(main, index(Column.Type.SEARCH), "#kotlin 100")
        assertEquals(100, rows(search).adapter.itemCount)
        // The scroll goes far past the end so the list reaches its last row, which loads the older
        // page of search results.
        rows(search).scrollBy(0, 100000)
        until { rows(search).adapter.itemCount == 101 }
    }

    @Test fun `interactions column - likes, retweets and follows of the account's tweets, and mentions, open the tweet or the user`() {
        val account = signIn(server, alice, "alice")
        val mine = server.addTweet(alice, "my tweet")
        server.retweet(bob, mine); server.addTweet(bob, "hey @alice")
        // The stream is started by hand and stopped in finally, so its connection never outlives
        // the test even when an assertion fails.
        val stream = AccountStream(account).apply { start() }
        try {
            val main = main()
            // Connected: the mentions stream has synced.
            until { (FenixApp.database.mentions.getNewestTweetId(alice) ?: 0) > 0 }
            server.like(bob, mine); server.follow(bob, alice)
            // The four rows are the retweet and the mention made before the stream started, plus
            // the like and the follow sent after it connected.
            val column = refresh(main, index(Column.Type.ACTIVITY)) { rows(it).adapter.itemCount == 4 }
            // New items come in above the read ones; a tap on the title goes to the top.
            main.findViewById<View>(R.id.columnTitleContainer).performClick()
            until { listOf("followed you", "liked your tweet", "retweeted your tweet").all { it in shown(column) } }
            // Each click must start exactly one activity; started consumes it before the next
            // click.
            row(rows(column), "followed you").performClick()
            assertTrue(started(main, UserProfileActivity::class.java))
            row(rows(column), "liked your tweet").performClick()
            assertTrue(started(main, TweetDetailActivity::class.java))
            // The mention is the oldest row, so the list is scrolled down until it is shown.
            rows(column).scrollBy(0, 10000)
            until { "hey @alice" in shown(column) }
        } finally {
            stream.stop()
        }
    }

    @Test fun `a tap on an interaction row while the list is replaced does nothing`() {
        signIn(server, alice, "alice")
        server.retweet(bob, server.addTweet(alice, "my tweet"))
        val main = main()
        val column = refresh(main, index(Column.Type.ACTIVITY), "retweeted your tweet")
        // Empties the queue of started activities, so the assertion below sees only what this tap
        // starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        // After notifyDataSetChanged, RecyclerView holders report no adapter position until the
        // next layout pass; the click lands inside that window.
        rows(column).adapter.notifyDataSetChanged()
        row(rows(column), "retweeted your tweet").performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun `messages - the column and ConversationsActivity list conversations, mark all read clears the count`() {
        signIn(server, alice, "alice")
        server.addMessage(bob, alice, "hi alice")
        val main = main()
        val column = refresh(main, index(Column.Type.MESSAGES), "hi alice")
        // A lambda, so every check looks the row up again and never keeps a view that a rebind has
        // replaced.
        val count = { row(rows(column), "hi alice").findViewById<TextView>(R.id.unreadCount) }
        until { count().visibility == View.VISIBLE && main.findViewById<TextView>(R.id.columnUnreadBadge).text.toString() == "1 new message" }
        assertEquals("1", count().text.toString())
        // A separate ConversationsActivity whose "mark all read" must clear both the row count in
        // the main screen's column and the main screen's badge.
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        // The text and its unread count sit in neighbouring views, which is how shown joins them
        // into "hi alice|1".
        until { "hi alice|1" in shown(conversations.window.decorView) }
        conversations.findViewById<View>(R.id.markAllRead).performClick()
        until { count().visibility == View.GONE && main.findViewById<View>(R.id.columnUnreadBadge).visibility == View.GONE }
        assertFalse("hi alice|1" in shown(conversations.window.decorView))
    }

    @Test fun `move between columns - tabs, drawer rows, title and a show column intent`() {
        val account = signIn(server, alice, "alice")
        // The setting must be on before main builds its layout for the tabs to be shown.
        FenixApp.settings.showColumnTabs = true
        val main = main()
        val title = main.findViewById<TextView>(R.id.columnTitle)
        val tabs = main.findViewById<android.support.design.widget.TabLayout>(R.id.tabs)
        // Three tabs, one for each default column.
        until { tabs.tabCount == 3 }
        tabs.getTabAt(2)!!.select()
        until { pager(main).currentItem == 2 && title.text.toString() == "Messages" }
        // Drawer rows carry their column index as view id, so id 1 is the second column.
        main.findViewById<View>(R.id.navigationView).findViewById<View>(1).performClick()
        until { pager(main).currentItem == 1 && title.text.toString() == "Activity" && tabs.selectedTabPosition == 1 }
        FenixApp.settings.showColumnTabs = false
        val columnId = FenixApp.database.columnStore.getImmediate(alice)!![2].id
        val app = RuntimeEnvironment.getApplication()
        // The receiver handles the show-column broadcast by starting MainActivity. That started
        // intent is handed to a new MainActivity, which must open the column with this id at
        // position 2.
        NotificationAction().onReceive(app, Intent(NotificationAction.ACTION_SHOW_COLUMN)
            .putExtra(NotificationAction.ACCOUNT, account).putExtra(NotificationAction.COLUMN_ID, columnId))
        val shown = main(shadowOf(app).nextStartedActivity)
        until { pager(shown).currentItem == 2 }
    }

    @Test fun `edit columns - add (a list and a search too), reorder and remove, and the main screen shows it`() {
        signIn(server, alice, "alice")
        server.addList(alice, "friends", bob)
        val main = main()
        val controller = Robolectric.buildActivity(EditColumnsActivity::class.java).setup()
        val edit = controller.get()
        val list = edit.findViewById<RecyclerView>(R.id.list)
        // Opens the add-column dialog and picks a type; the list and search types then open their
        // own dialogs, found by tag.
        fun add(label: String) { edit.findViewById<View>(R.id.addColumn).performClick(); idle(); pick(dialog(edit, "add_column_dialog"), label); idle() }
        add("Mentions")
        add("List"); pick(dialog(edit, "add_list_dialog"), "friends")
        add("Search")
        dialog(edit, "add_search_dialog").run { findViewById<EditText>(R.id.query)!!.setText("#kotlin"); findViewById<View>(R.id.add)!!.performClick() }
        // 3 default columns + 3 added = 6 rows.
        until { list.adapter.itemCount == 6 }
        row(list, "Activity").findViewById<View>(R.id.delete).performClick()
        // Also waits until the RecyclerView has no pending layout, so the row positions used by
        // the drag are final.
        until { FenixApp.database.columnStore.getImmediate(alice)!!.size == 5 && list.childCount == 5 && !list.isLayoutRequested }
        // Runs a further second of delayed looper work before the drag starts.
        idle(1000)
        // Drag the timeline down below the messages column.
        val row = row(list, "Timeline")
        val handle = row.findViewById<View>(R.id.drag_handler)
        // The drag starts at the centre of the handle, measured from the handle's own left and
        // top.
        val (x, y, t) = Triple(handle.left + handle.width / 2f, handle.top + handle.height / 2f, SystemClock.uptimeMillis())
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The same move, one and a half row heights below the start, is sent twice before the
        // release.
        repeat(2) { list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, x, y + row.height * 1.5f, 0)) }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, x, y + row.height * 1.5f, 0))
        // The stored order is read only after the edit screen has been paused, stopped and
        // destroyed.
        controller.pause().stop().destroy()
        // Activity was removed and Timeline moved below Messages. The list column is labelled with
        // its list name and the search column with its query.
        val labels = listOf("Messages", "Timeline", "Mentions", "friends", "#kotlin")
        until { FenixApp.database.columnStore.getImmediate(alice)!!.map { it.getLabel(main) } == labels }
        val pager = pager(main)
        // The main screen's pager must follow the stored order without being rebuilt.
        until { (0 until pager.adapter!!.count).map { (pager.adapter as ColumnPagerAdapter).getColumn(it)!!.getLabel(main) } == labels }
    }

    @Test fun `reordered columns - each page shows the column now at its position`() {
        signIn(server, alice, "alice")
        val pager = pager(main())
        // Waits until all three pages exist, so the reorder has to rebind pages that already
        // exist.
        until { pager.findViewById<View>(2) != null }
        val store = FenixApp.database.columnStore
        // Reversing the three defaults stores them as messages, activity, timeline; pages keep
        // their index ids, so each must now show the column at its position.
        store.updatePositions(alice, store.getImmediate(alice)!!.reversed())
        until { (pager.adapter as ColumnPagerAdapter).getColumn(0)!!.type == Column.Type.MESSAGES }
        assertEquals(listOf(Column.Type.MESSAGES, Column.Type.ACTIVITY, Column.Type.TIMELINE),
            (0..2).map { pager.findViewById<BaseColumnView>(it).getColumn()!!.type })
    }

    @Test fun `an added column goes after the last one`() {
        signIn(server, alice, "alice")
        val store = FenixApp.database.columnStore
        store.addColumn(Column(accountId = alice, type = Column.Type.MENTIONS))
        store.addColumn(Column(accountId = alice, type = Column.Type.LIKES))
        // The three default columns hold positions 0 to 2, so the two new ones must take 3 and 4.
        assertEquals(listOf(0, 1, 2, 3, 4), store.getImmediate(alice)!!.map { it.position })
    }

    @Test fun `act on a tweet - gestures, reply, quote, retweet, like and retweet as another account`() {
        // Two accounts are signed in, so the long press on retweet can offer bob's account.
        val other = signIn(server, bob, "bob")
        signIn(server, alice, "alice")
        val carol = server.addUser("carol")
        server.follow(alice, carol)
        val tweet = server.addTweet(carol, "act on me")
        val main = main()
        val row = row(rows(refresh(main, 0, "act on me")), "act on me")
        var t = SystemClock.uptimeMillis()
        // A single tap: down and up 10 ms apart, then 500 ms of looper time so no second tap
        // follows. It must open the tweet detail.
        touch(row, MotionEvent.ACTION_DOWN, t); touch(row, MotionEvent.ACTION_UP, t + 10); idle(500)
        assertTrue(started(main, TweetDetailActivity::class.java))
        t = SystemClock.uptimeMillis()
        touch(row, MotionEvent.ACTION_DOWN, t); touch(row, MotionEvent.ACTION_UP, t + 10)
        // A second tap 100 ms after the first makes a double tap, which must open ComposeActivity.
        touch(row, MotionEvent.ACTION_DOWN, t + 100); touch(row, MotionEvent.ACTION_UP, t + 110); idle(500)
        assertTrue(started(main, ComposeActivity::class.java))
        t = SystemClock.uptimeMillis()
        // Holding the touch for 1000 ms of looper time makes a long press, which shows the tweet's
        // action row.
        touch(row, MotionEvent.ACTION_DOWN, t); idle(1000); touch(row, MotionEvent.ACTION_UP, t + 1000)
        until { row.findViewById<View>(R.id.tweetAction).visibility == View.VISIBLE }
        row.findViewById<View>(R.id.quote).performClick()
        assertTrue(started(main, ComposeActivity::class.java))
        row.findViewById<View>(R.id.reply).performClick()
        assertTrue(started(main, ComposeActivity::class.java))
        // A long click on retweet opens an account picker instead of retweeting as the current
        // account.
        row.findViewById<View>(R.id.retweet).performLongClick(); idle()
        pick(dialog(main), "@bob")
        until { ShadowToast.getTextOfLatestToast() == "Retweeted from @bob" }
        row.findViewById<View>(R.id.like).performClick()
        row.findViewById<View>(R.id.retweet).performClick()
        until { row(rows(pager(main).findViewById(0)), "act on me").findViewById<View>(R.id.likedByMe).visibility == View.VISIBLE }
        // The tweet has two retweets, one from bob's account and one from alice's, and alice's
        // like.
        FenixApp.api.twitterClient().getTweet(tweet, alice).run { assertTrue(isFavoritedByMe && isRetweetedByMe); assertEquals(2, retweetCount) }
    }

    @Test fun `lists - create one from the drawer, open one with its tweets and members`() {
        signIn(server, alice, "alice")
        server.addTweet(bob, "list tweet")
        server.addList(alice, "friends", bob)
        val main = main(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.FIRST_LAUNCH, true))
        val drawer = main.findViewById<View>(R.id.navigationList)
        // Waits for the Lists drawer row to have three children. The test uses child 2 to open the
        // create dialog and child 1 to open the existing list.
        until { children(drawer).any { "Lists" in shown(it) && (it as ViewGroup).childCount == 3 } }
        val lists = row(drawer, "Lists") as ViewGroup
        lists.getChildAt(2).performClick(); idle()
        dialog(main).run { findViewById<EditText>(R.id.name)!!.setText("cats"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        until { ShadowToast.getTextOfLatestToast() == "List \"cats\" created" }
        assertTrue(FenixApp.api.twitterClient().getLists().any { it.name == "cats" })
        lists.getChildAt(1).performClick(); idle(300)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TwitterListActivity::class.java.name, next.component!!.className)
        // The started intent is fed to a real TwitterListActivity, which must show the list's
        // tweets and its member @bob.
        val listScreen = Robolectric.buildActivity(TwitterListActivity::class.java, next).setup().get()
        until { shown(listScreen.window.decorView).let { "list tweet" in it && "@bob" in it } }
    }

    @Test fun `the create-list dialog still creates the list after the screen is recreated`() {
        signIn(server, alice, "alice")
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.FIRST_LAUNCH, true)).setup()
        idle()
        controller.get().createList(); idle()
        // The create-list dialog must come back after recreate with a working positive button.
        controller.recreate(); idle()
        dialog(controller.get()).run { findViewById<EditText>(R.id.name)!!.setText("dogs"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        until { ShadowToast.getTextOfLatestToast() == "List \"dogs\" created" }
        assertTrue(FenixApp.api.twitterClient().getLists().any { it.name == "dogs" })
    }

    @Test fun `the follow prompt's button follows the account it names`() {
        val fenix = server.addUser("fenix", id = 2326966093L)
        signIn(server, alice, "alice")
        val main = main()
        // The follow prompt is the topmost dialog on a fresh main screen.
        dialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Reads started services one by one until FollowDevAccountsService appears; the sequence
        // ends at null, and first then throws if the service was never started.
        val intent = generateSequence { app.nextStartedService }.first { it.component!!.className == FollowDevAccountsService::class.java.name }
        // Runs the service's handleIntent synchronously, so the follow has happened by the next
        // line.
        Robolectric.buildIntentService(FollowDevAccountsService::class.java, intent).create().handleIntent()
        assertTrue(fenix in FenixApp.api.twitterClient().getFriendsIds().iDs)
    }
}
