/*
 * Robolectric tests drive the search screen and the mute-filter screen against a StubServer that
 * stands in for the Twitter service. Each test seeds users and tweets on that server, signs an
 * account in with signIn, and builds the activity. It then polls with waitFor, which advances the
 * main looper until a condition holds on the visible texts, the server state or the app database.
 * texts and shows read the screen the way a user sees it. The filter tests also run ColumnUpdater
 * and MentionsUpdater directly, to prove that stored filters drop tweets before they are written
 * to the database.
 */
package it.tallarel.android.fenix2

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.DataSetObserver
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.ViewAnimator
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.filters.FiltersActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.search.SearchUsersSuggestionView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import twitter4j.StatusUpdate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchFiltersTest {
    private val server = StubServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    /**
     * Depth-first walk that collects TextView texts. A view that is not VISIBLE drops its whole
     * subtree, so a label inside a hidden page never counts even if the label itself is VISIBLE.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Fails with "timed out: what" after 20 seconds of wall time. Each round runs the main-looper
     * tasks due within the next 20 ms of the looper clock, then sleeps 10 ms so background
     * requests to the server can post their results. Without the idling, those posted UI updates
     * would never run, because Robolectric's main looper only runs tasks when told to.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * True only when every given string equals some visible text exactly; a string that only
     * appears inside a longer text does not match.
     */
    private fun Activity.shows(vararg s: String) = texts(window.decorView).containsAll(s.toList())

    /**
     * Returns the first direct child whose R.id.text view has this text, and throws
     * NoSuchElementException when no row matches.
     */
    private fun ViewGroup.row(text: String) = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.text)?.text == text }

    @Test
    fun `search - results, people, type-ahead, trends and their location, saved searches, add as column`() {
        val bob = server.addUser("bob", "Bob Volcano")
        // old is added before new, so new is the later tweet. The ordering checks below expect
        // recent to list new first, and popular to list old first because alice likes old.
        val old = server.addTweet(bob, "Old #volcano photo")
        val new = server.addTweet(bob, "The #volcano is awake")
        val alice = signIn(server, server.addUser("alice"), "alice").id
        server.like(alice, old)
        // Only the permission is granted; the trends check below still expects the button for
        // choosing a place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        SearchActivity.start(app)
        // SearchActivity.start only records an intent on the shadow application. The test takes
        // that intent and builds the activity with it, and setup runs create, start and resume.
        val activity = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val animator = activity.findViewById<ViewAnimator>(R.id.viewAnimator)
        // worldwide trends, and no device location here: the button to choose a place
        waitFor("trends") { activity.shows("#volcano", activity.getString(R.string.set_trends_location)) }

        search.setQuery("volc", false)
        // The animator's children as these checks use them: 0 shows saved-search suggestions, 1
        // shows user suggestions, 2 shows results.
        waitFor("user suggestions") { animator.displayedChild == 1 && activity.shows("Bob Volcano", "@bob") }

        // The second argument submits the query, which runs the search rather than only updating
        // the suggestions.
        search.setQuery("volcano", true)
        val pager = activity.findViewById<ViewGroup>(R.id.viewPager)
        // The ViewPager creates its pages lazily, so the check waits until all three children
        // exist and each shows some text before reading them.
        waitFor("results") { animator.displayedChild == 2 && (0..2).all { pager.getChildAt(it) != null && texts(pager.getChildAt(it)).isNotEmpty() } }
        // Pages in pager order: recent, popular, people.
        val (recent, popular, people) = (0..2).map { texts(pager.getChildAt(it)) }
        // indexOf(newer) in 0 until indexOf(older) requires the newer tweet to be present and
        // ahead of the older one. For example, newer at 0 and older at 3 passes. If the older
        // tweet were absent its index would be -1, the range would be empty, and the check would
        // fail.
        assertTrue(recent.indexOf("The #volcano is awake") in 0 until recent.indexOf("Old #volcano photo"))
        assertTrue(popular.indexOf("Old #volcano photo") in 0 until popular.indexOf("The #volcano is awake"))
        assertTrue(people.contains("@bob"))

        // Saving the search stores the query on the server; adding a column creates a SEARCH
        // column for alice in the local database.
        shadowOf(activity).clickMenuItem(R.id.action_save_search)
        shadowOf(activity).clickMenuItem(R.id.action_add_column)
        val client = FenixApp.api.twitterClient()
        // The list must equal exactly ["volcano"], so a search saved twice would also fail this
        // wait.
        waitFor("saved search") { client.getSavedSearches().map { it.query } == listOf("volcano") }
        // single throws if alice has no SEARCH column, or more than one.
        val column = FenixApp.database.columnStore.getImmediate(alice)!!.single { it.type == Column.Type.SEARCH }
        assertEquals("volcano", column.query)
        // The ids are compared as sets, so only membership matters here, not order.
        waitFor("search column") { FenixApp.database.tweetStore.getImmediate(column).map { it.id }.toSet() == setOf(old, new) }
        // A new search column counts as read up to the id of its newest tweet.
        waitFor("column read up to its newest tweet") { FenixApp.database.columnStore.getLastReadId(column) == new }

        // back to the suggestions: the saved search, with its delete action
        search.setQuery("", false)
        // Clearing the query returns the animator to child 0, where the saved search is listed.
        waitFor("saved search suggestion") { animator.displayedChild == 0 && activity.shows("volcano") }
        activity.findViewById<ViewGroup>(R.id.searchSuggestions).row("volcano").findViewById<View>(R.id.action).performClick()
        // The wait needs the server's list to be empty and the row to be gone from the screen.
        waitFor("deleted search") { client.getSavedSearches().isEmpty() && !activity.shows("volcano") }

        // choose Rome as the trends location
        activity.findViewById<View>(R.id.setTrendsLocation).performClick()
        // Running the looper commits the fragment transaction started by the click, so the dialog
        // exists before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("TrendsLocationDialog") as DialogFragment).dialog
        val places = dialog.findViewById<ExpandableListView>(R.id.location_list)
        // The places load asynchronously; the adapter may be null until they arrive.
        waitFor("places") { places.expandableListAdapter?.groupCount ?: 0 > 0 }
        val italy = (0 until places.expandableListAdapter.groupCount).first { places.expandableListAdapter.getGroup(it) == "Italy" }
        places.expandGroup(italy)
        // Child 1 of the Italy group is picked. getPackedPositionForChild packs the group and
        // child indices, and getFlatListPosition turns them into a list row. Rows exist only for
        // children of expanded groups, which is why expandGroup must come first.
        places.performItemClick(null, places.getFlatListPosition(ExpandableListView.getPackedPositionForChild(italy, 1)), 0)
        // The click stores the chosen place's id in the settings right away, with no looper run
        // needed.
        assertEquals(721943, FenixApp.settings.trendsLocation)
        // After the place is chosen the test expects exactly two visible "#volcano" texts, and the
        // choose-a-place button hidden.
        waitFor("local trends") { texts(activity.window.decorView).count { it == "#volcano" } == 2 && !activity.shows(activity.getString(R.string.set_trends_location)) }
    }

    /**
     * Builds the activity directly with an explicit intent, without going through
     * SearchActivity.start.
     */
    private fun searchActivity() = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()

    @Test
    fun `a failed search shows no results and the next search still runs`() {
        val bob = server.addUser("bob", "Bob Volcano")
        server.addTweet(bob, "The #volcano is awake")
        val alice = signIn(server, server.addUser("alice"), "alice").id
        val activity = searchActivity()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val pager = activity.findViewById<ViewGroup>(R.id.viewPager)
        // The user is removed under server.lock, the lock the server's own code also holds, so
        // requests made with alice's tokens are refused. The removed user is kept so it can be put
        // back.
        val me = synchronized(server.lock) { server.twitter.users.remove(alice)!! } // the service refuses the account
        search.setQuery("volcano", true)
        // Each of the three result pages is a ViewAnimator; the test expects child 2, the empty
        // state, on all of them after the failure.
        waitFor("empty results") { pager.childCount == 3 && (0..2).all { (pager.getChildAt(it) as ViewAnimator).displayedChild == 2 } }
        // alice is restored, so the same query, submitted again, must reach the server and fill
        // the pages.
        synchronized(server.lock) { server.twitter.users[alice] = me }
        search.setQuery("volcano", true)
        // Pages 0 and 1 (recent, popular) must show the tweet, and page 2 (people) must show bob.
        waitFor("results") { (0..1).all { texts(pager.getChildAt(it)).contains("The #volcano is awake") } && texts(pager.getChildAt(2)).contains("@bob") }
    }

    @Test
    fun `user suggestions come from the last query typed, suggestions load again once attached again`() {
        val names = listOf("bob", "carol").onEach { server.addUser(it) }
        signIn(server, server.addUser("alice"), "alice")
        val activity = searchActivity()
        val users = activity.findViewById<SearchUsersSuggestionView>(R.id.usersSuggestions)
        val seen = mutableListOf<String>()
        users.suggestionsAdapter.registerDataSetObserver(object : DataSetObserver() {
            // Records the screen names in the adapter after every change notification, so any
            // result that reached the adapter, even briefly, is kept in seen.
            override fun onChanged() { seen += users.suggestionsAdapter.users.map { it.screenName } }
        })
        // One second of idling lets the request for the initial empty query finish before the test
        // types.
        val pause = System.currentTimeMillis() + 1000
        waitFor("the empty query's suggestions") { System.currentTimeMillis() > pause }
        // Two queries are requested back to back. Only the result for the last one, carol, may
        // reach the adapter.
        names.forEach { users.showSuggestions(it) }
        waitFor("suggestions") { "carol" in seen }
        // distinct() == ["carol"] proves no result for bob was ever delivered, even one replaced
        // at once.
        assertEquals(listOf("carol"), seen.distinct())

        val animator = activity.findViewById<ViewAnimator>(R.id.viewAnimator)
        val parent = animator.parent as ViewGroup
        val at = parent.indexOfChild(animator)
        // The view is removed and added back at the same index, so it goes through a detach and a
        // reattach without the activity being recreated.
        parent.removeView(animator) // detached and attached again, with the suggestions inside
        parent.addView(animator, at)
        animator.displayedChild = 0
        val client = FenixApp.api.twitterClient()
        // The saved search is written to the server and then to the local store. The suggestions
        // must show it, which needs the view to still observe the store after it was reattached.
        FenixApp.database.savedSearches.add(client.saveSearch("volcano"))
        waitFor("saved search") { activity.shows("volcano") }
    }

    @Test
    fun `mute filters - list by kind, add a word, delete, and hide tweets from a refreshed column and mentions`() {
        // Three followed accounts. In the checks below, bob's tweets cover the word and hashtag
        // cases, carol is muted as a user and dave is muted by client.
        val (bob, carol, dave) = listOf("bob", "carol", "dave").map { server.addUser(it) }
        val account = signIn(server, server.addUser("alice"), "alice")
        listOf(bob, carol, dave).forEach { server.follow(account.id, it) }
        // The word filter added later is "spoiler". The test expects it to hide this tweet, whose
        // text contains it inside "spoilers".
        server.addTweet(bob, "@alice\nno spoilers here")
        server.addTweet(bob, "#volcano news")
        server.addTweet(carol, "hi @alice")
        // kept is the only tweet that no filter matches, so it is the single survivor in both the
        // home column and the mentions.
        val kept = server.addTweet(bob, "plain tweet @alice")
        // A copy of alice's account with dave's id and tokens, so that a TwitterClient posts as
        // dave. The source of the posted status is the client value that the Client filter mutes.
        val daveAccount = account.copy(id = dave, accessToken = server.accessToken(dave), accessTokenSecret = server.accessTokenSecret(dave))
        val phone = TwitterClient(daveAccount, FenixApp.settings.twitterKey).updateStatus(StatusUpdate("from my phone")).source
        val filters = FenixApp.database.filters
        // One filter of each kind is stored before the screen opens; "obsolete" exists only to be
        // deleted.
        listOf(Filter.Hashtag(hashtag = "volcano"), Filter.User(userId = carol, userScreenName = "carol"), Filter.Client(client = phone),
                Filter.Keyword(keyword = "obsolete")).forEach { filters.add(it) }

        val activity = Robolectric.buildActivity(FiltersActivity::class.java, Intent(app, FiltersActivity::class.java)).setup().get()
        // The list groups filters under a heading per kind; dave's source shows as "Twitter for
        // Android".
        waitFor("filters") { activity.shows("Muted hashtags", "#volcano", "Muted users", "@carol", "Muted clients", "Twitter for Android", "obsolete") }
        activity.findViewById<View>(R.id.addFilter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Running the looper before the lookup commits the dialog fragment, so the tag lookup
        // finds it.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("FilterWordDialog") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.keywords)!!.setText("spoiler")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("word added") { activity.shows("Muted words", "spoiler") }
        activity.findViewById<ViewGroup>(R.id.list).row("obsolete").findViewById<View>(R.id.delete).performClick()
        waitFor("word deleted") { !activity.shows("obsolete") }
        // Four filters at start, plus "spoiler", minus "obsolete", gives 4.
        assertEquals(4, filters.getFiltersImmediate().size)

        val client = FenixApp.api.twitterClient()
        val home = FenixApp.database.columnStore.getImmediate(account.id)!!.first { it.type == Column.Type.TIMELINE }
        val db = FenixApp.database
        // The updater runs synchronously with the filter store. The home column gets bob's,
        // carol's and dave's tweets from the server, and everything but kept must be filtered out
        // before it is stored.
        ColumnUpdater.create(home, client, db.tweetStore, db.userStore, filters).update()
        assertEquals(listOf(kept), db.tweetStore.getImmediate(home).map { it.id })
        MentionsUpdater(client, db.mentions, db.userStore, filters).update()
        // alice's mentions are the two from bob and the one from carol. toBlocking().first() waits
        // for the observable's first emission, which must hold only kept.
        assertEquals(listOf(kept), db.mentions.get(account.id).toBlocking().first().map { it.id })
    }

    @Test
    fun `adding an empty mute word mutes nothing`() {
        val bob = server.addUser("bob")
        val account = signIn(server, server.addUser("alice"), "alice")
        server.follow(account.id, bob)
        val kept = server.addTweet(bob, "plain tweet")
        val activity = Robolectric.buildActivity(FiltersActivity::class.java, Intent(app, FiltersActivity::class.java)).setup().get()
        activity.findViewById<View>(R.id.addFilter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("FilterWordDialog") as DialogFragment).dialog as AlertDialog
        // Confirms with the keyword field left empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work posted by the confirm, so a filter that was going to be added would
        // already be stored.
        shadowOf(Looper.getMainLooper()).idle()
        val filters = FenixApp.database.filters
        // An empty word stores no filter at all.
        assertTrue(filters.getFiltersImmediate().isEmpty())
        val home = FenixApp.database.columnStore.getImmediate(account.id)!!.first { it.type == Column.Type.TIMELINE }
        ColumnUpdater.create(home, FenixApp.api.twitterClient(), FenixApp.database.tweetStore, FenixApp.database.userStore, filters).update()
        // With no filters stored, bob's tweet reaches the column.
        assertEquals(listOf(kept), FenixApp.database.tweetStore.getImmediate(home).map { it.id })
    }

    @Test
    fun `a mute word added in the dialog after the screen is recreated is kept`() {
        signIn(server, server.addUser("alice"), "alice")
        val controller = Robolectric.buildActivity(FiltersActivity::class.java, Intent(app, FiltersActivity::class.java)).setup()
        controller.get().findViewById<View>(R.id.addFilter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys the activity and builds a new one. The fragment manager restores the
        // dialog fragment, so the dialog is found again on the new activity.
        controller.recreate()
        val dialog = (controller.get().supportFragmentManager.findFragmentByTag("FilterWordDialog") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.keywords)!!.setText("spoiler")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast throws if any other kind of filter was stored, so the list must hold exactly
        // one keyword filter, "spoiler".
        assertEquals(listOf("spoiler"), FenixApp.database.filters.getFiltersImmediate().map { (it as Filter.Keyword).keyword })
    }
}
