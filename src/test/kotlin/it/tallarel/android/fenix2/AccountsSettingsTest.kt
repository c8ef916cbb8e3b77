/*
 * Drives the app's start, account, settings and backup screens under Robolectric, each test
 * against a fresh StubServer. Tests sign users in through signIn or the real login page and open
 * activities with open(). They then read the screen each step started from the shadow's queue with
 * next(). Settings rows are found by their label text and operated through pick() for popup menus,
 * slide() for seek bars, or plain clicks. Results are checked in FenixApp.settings and
 * FenixApp.database, and asynchronous work is waited for with await(), which keeps draining the
 * main looper while it polls.
 */
package it.tallarel.android.fenix2

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import it.tallarel.android.fenix2.api.twitter.TwitterConsumerKey
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.settings.AppearanceSettingsActivity
import it.tallarel.android.fenix2.settings.BackupSettingsActivity
import it.tallarel.android.fenix2.settings.ComposeSettingsActivity
import it.tallarel.android.fenix2.settings.FontSize
import it.tallarel.android.fenix2.settings.GesturesSettingsActivity
import it.tallarel.android.fenix2.settings.MainColorSelectionDialog
import it.tallarel.android.fenix2.settings.NightThemeSelectionDialog
import it.tallarel.android.fenix2.settings.NotificationsSettingsActivity
import it.tallarel.android.fenix2.settings.SettingTime
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SettingsActivity
import it.tallarel.android.fenix2.settings.StatsActivity
import it.tallarel.android.fenix2.settings.SyncSettingsActivity
import it.tallarel.android.fenix2.settings.ThemeSelectionDialog
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.fenix2.tweet.TweetViewGestures.Action
import it.tallarel.android.fenix2.user.UserProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.io.File
import java.net.URL
import java.util.Calendar

/** Start and accounts, settings and backup, from their screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountsSettingsTest {
    /**
     * Assigned in start() before every test and stopped in stop(), so no test sees another's users
     * or tweets.
     */
    private lateinit var server: StubServer
    /**
     * The Robolectric application, used for system services, the content resolver, shared
     * preferences and the database file.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() { server = StubServer.start() }
    @After fun stop() = server.stop()

    /**
     * Polls `what` until it returns non-null and returns that value. Each round first runs the
     * main looper's queued tasks so posted callbacks happen, then sleeps 20 ms so background
     * threads can progress. The test fails with "timed out" once 20 seconds have passed without a
     * value.
     */
    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through creation to a resumed, visible state. Draining the main
     * looper afterwards lets work the activity posted while starting run before the test inspects
     * it.
     */
    private fun <A : Activity> open(c: Class<A>, i: Intent? = null): ActivityController<A> =
            Robolectric.buildActivity(c, i).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so successive calls return
     * successive started screens. It returns null when nothing new was started, which is what
     * await() keeps polling on.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * The server allocates the user and its id, and signIn then stores the matching account in the
     * app and makes it current.
     */
    private fun user(name: String) = signIn(server, server.addUser(name), name)
    private fun columns(main: Activity) = main.findViewById<ColumnPagerView>(R.id.columnPager)

    /**
     * Scans only the direct children of the settings container and returns the first whose label
     * TextView shows exactly `label`. first() throws if no row matches, so a renamed label fails
     * the test here.
     */
    private fun Activity.row(label: String): View = findViewById<ViewGroup>(R.id.content).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.first { it.findViewById<TextView>(R.id.label)?.text == label }
    }
    private fun Activity.row(label: Int) = row(getString(label))
    /**
     * Clicking the row shows its popup menu. The menu item is then chosen by calling the latest
     * popup's click listener with the item at `index`. Callers pass enum ordinals, so this relies
     * on the menu listing values in enum order.
     */
    private fun pick(row: View, index: Int) {
        row.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(index))
    }
    /**
     * Sets the seek bar's position and fires only onStopTrackingTouch, the point at which the row
     * is expected to store the value. A progress change alone is not reported to the listener
     * here.
     */
    private fun slide(row: View, index: Int) = row.findViewById<SeekBar>(R.id.values).let {
        it.progress = index
        shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it)
    }
    /**
     * Returns the most recently added fragment of type D. last() throws if the dialog has not been
     * added yet, which is why callers idle the looper after clicking a row.
     */
    private inline fun <reified D> android.support.v4.app.FragmentActivity.dialog(): D = supportFragmentManager.fragments.filterIsInstance<D>().last()

    @Test
    fun `open twitter_com links`() {
        // The links are routed with an account already signed in.
        user("alice")
        fun route(url: String): Intent {
            // Each URL is delivered to WelcomeActivity as an ACTION_VIEW intent. The activity must
            // finish at once, and the intent it started is returned for checking.
            val welcome = open(WelcomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).get()
            assertTrue(welcome.isFinishing)
            return next(welcome)
        }
        val tweet = route("https://twitter.com/intent/tweet?text=Hello&url=https%3A%2F%2Fexample.com%2Fa")
        assertEquals(ComposeActivity::class.java.name, tweet.component!!.className)
        // The expected initial text is the text parameter and the percent-decoded url parameter
        // joined by a newline.
        assertEquals("Hello\nhttps://example.com/a", tweet.getStringExtra(ComposeActivity.ACTION_INITIAL_TEXT))
        val search = route("https://twitter.com/search?q=kotlin")
        assertEquals(SearchActivity::class.java.name to "kotlin", search.component!!.className to search.getStringExtra("initial_query"))
        val status = route("https://twitter.com/bob/status/42")
        assertEquals(TweetDetailActivity::class.java.name to 42L, status.component!!.className to status.getLongExtra("id", 0))
        // Both the user intent form and a bare profile path must open the same profile screen with
        // the screen name as the extra.
        for (url in listOf("https://twitter.com/intent/user?screen_name=bob", "https://twitter.com/bob")) {
            val profile = route(url)
            assertEquals(UserProfileActivity::class.java.name to "bob", profile.component!!.className to profile.getStringExtra("userScreenName"))
        }
        // A moments link opens the main screen.
        assertEquals(MainActivity::class.java.name, route("https://twitter.com/i/moments/7").component!!.className)
    }

    @Test
    fun `sign in`() {
        // addUser returns the user id, which later becomes the account id, so it is compared
        // directly with currentAccountId.
        val alice = server.addUser("alice", "Alice")
        val bob = server.addUser("bob", "Bob")
        server.follow(alice, bob)
        server.addTweet(bob, "hello alice")
        // Behind the licence: the consumer key as the licence check leaves it.
        FenixApp.settings.twitterKey = TwitterConsumerKey("consumer key", "consumer secret")
        val login = open(LoginActivity::class.java).get()
        val web = login.findViewById<WebView>(R.id.loginWebView)
        // Robolectric's WebView only records the URL it was told to load. The page is therefore
        // fetched from that URL with readText, after await waits for the load to be requested.
        val page = URL(await { shadowOf(web).lastLoadedUrl }).readText()
        assertTrue(page.contains("Signed in as @alice"))
        // The first href on the server's page is taken as the callback link.
        val callback = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        assertTrue(callback.startsWith("fenix-callback:"))
        // The client must intercept the callback, returning true, so that the app rather than the
        // WebView handles it. The token exchange that follows finishes asynchronously, hence the
        // await for the next screen.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))
        val first = await { next(login) }
        assertEquals(MainActivity::class.java.name, first.component!!.className)
        // A sign-in from the login screen marks the main screen's launch as the first one.
        assertTrue(first.getBooleanExtra(MainActivity.FIRST_LAUNCH, false))
        assertEquals(alice, FenixApp.settings.currentAccountId)
        assertEquals("alice", FenixApp.database.accountStore[alice]!!.screenName)
        // The first stored column of the new account is the one whose tweets the main screen loads
        // below.
        val home = FenixApp.database.columnStore.getImmediate(alice)!!.first()
        val main = open(MainActivity::class.java, first).get()
        // takeIf turns an empty list into null, so await keeps polling until the loaded tweets
        // reach the database.
        assertEquals(listOf("hello alice"), await { FenixApp.database.tweetStore.getImmediate(home).map { it.text }.takeIf { it.isNotEmpty() } })
        // The drawer's "add account" reaches the same flow.
        main.findViewById<View>(R.id.addAccount).performClick()
        assertEquals(LoginActivity::class.java.name, next(main).component!!.className)
        // A refused token request goes back to the welcome screen.
        val again = open(LoginActivity::class.java).get()
        val web2 = again.findViewById<WebView>(R.id.loginWebView)
        // Waits for the login page to be requested before feeding the callback, as in the
        // successful path above.
        await { shadowOf(web2).lastLoadedUrl }
        shadowOf(web2).webViewClient.shouldOverrideUrlLoading(web2, "fenix-callback:///?oauth_token=none&oauth_verifier=wrong")
        assertEquals(WelcomeActivity::class.java.name, await { next(again) }.component!!.className)
    }

    @Test
    fun `switch account`() {
        // signIn makes each account current in turn, so after these two lines the second account
        // is current.
        val bob = user("bob")
        val alice = user("alice")
        val main = open(MainActivity::class.java).get()
        // A long click on the avatar opens a list popup of the accounts.
        main.findViewById<View>(R.id.accountImage).performLongClick()
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()
        // The position of the target account is looked up by id rather than assumed, so the test
        // does not depend on the popup's ordering.
        popup.performItemClick((0 until popup.listView!!.count).first { (popup.listView!!.getItemAtPosition(it) as Account).id == bob.id })
        assertEquals(bob.id, FenixApp.settings.currentAccountId)
        // Switching starts the main screen again. Opening that started intent gives the rebuilt
        // screen, whose current column must belong to the chosen account.
        val rebuilt = open(MainActivity::class.java, next(main)).get()
        assertEquals(bob.id, columns(rebuilt).currentColumn()!!.accountId)
        assertEquals("@bob", rebuilt.findViewById<TextView>(R.id.currentAccountScreenName).text.toString())
        // The drawer's account list.
        val others = await { rebuilt.findViewById<RecyclerView>(R.id.secondaryAccounts).takeIf { it.childCount == 1 } }
        others.getChildAt(0).performClick()
        assertEquals(alice.id, FenixApp.settings.currentAccountId)
        assertEquals(alice.id, columns(open(MainActivity::class.java, next(rebuilt)).get()).currentColumn()!!.accountId)
    }

    @Test
    fun `log out`() {
        val bob = user("bob")
        val alice = user("alice")
        // The home column of the account that will be logged out, kept to check afterwards that
        // its tweets are gone.
        val home = FenixApp.database.columnStore.getImmediate(alice.id)!!.first()
        // Stores one tweet in that home column so the log-out can be seen deleting it, with the
        // size confirmed just below.
        FenixApp.database.userStore.addAll(alice.id, listOf(status(11, "for alice")))
        FenixApp.database.tweetStore.add(home.id, alice.id, listOf(status(11, "for alice")))
        assertEquals(1, FenixApp.database.tweetStore.getImmediate(home).size)
        // Opens the main screen and clicks log out. It idles so the confirmation dialog is shown,
        // confirms with the positive button, then waits for the screen the log-out starts.
        fun logOut(): Intent {
            val main = open(MainActivity::class.java).get()
            main.findViewById<View>(R.id.logOut).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            return await { next(main) }
        }
        // The first log-out removes the current account with its columns and tweets and makes the
        // remaining account current. Even so, the app returns to the welcome screen.
        assertEquals(WelcomeActivity::class.java.name, logOut().component!!.className)
        assertNull(FenixApp.database.accountStore[alice.id])
        assertTrue(FenixApp.database.columnStore.getImmediate(alice.id).orEmpty().isEmpty())
        assertTrue(FenixApp.database.tweetStore.getImmediate(home).isEmpty())
        assertEquals(bob.id, FenixApp.settings.currentAccountId)
        // The second log-out removes the last account, so currentAccountId reads -1 and the
        // welcome screen offers the login button.
        val welcome = open(WelcomeActivity::class.java, logOut()).get()
        assertEquals(-1L, FenixApp.settings.currentAccountId)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.loginButton).visibility)
    }

    @Test
    fun `settings screens and appearance`() {
        user("alice")
        // The main screen is kept open throughout so the test can check that theme and tab changes
        // reach an already running activity.
        val main = open(MainActivity::class.java)
        val settings = open(SettingsActivity::class.java).get()
        val list = settings.findViewById<RecyclerView>(R.id.list)
        // Every row click starts one screen, and next() pops it straight away. Position i
        // therefore maps to the i-th started screen's simple class name.
        val opened = (0 until list.adapter.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            next(settings).component!!.className.substringAfterLast('.')
        }
        // The settings list's order, top to bottom.
        assertEquals(listOf("EditColumnsActivity", "AppearanceSettingsActivity", "ComposeSettingsActivity", "GesturesSettingsActivity",
                "NotificationsSettingsActivity", "SyncSettingsActivity", "BackupSettingsActivity"), opened)

        val appearance = open(AppearanceSettingsActivity::class.java)
        // The idle lets the dialog fragment's transaction commit before dialog() looks it up among
        // the fragments.
        appearance.get().row(R.string.theme).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        appearance.get().dialog<ThemeSelectionDialog>().onItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing the first theme entry stores theme 1, and the open main screen switches to that
        // style.
        assertEquals(1, FenixApp.settings.currentTheme)
        assertEquals(R.style.Fenix_Light_Blue, shadowOf(main.get()).callGetThemeResId())
        appearance.get().row(R.string.main_color).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        appearance.get().dialog<MainColorSelectionDialog>().onColorSelected(7)
        shadowOf(Looper.getMainLooper()).idle()
        // Picking main colour 7 stores 7 both as the colour and as the current theme, and the main
        // screen's style follows.
        assertEquals(7 to 7, FenixApp.settings.currentMainColor to FenixApp.settings.currentTheme)
        assertEquals(R.style.Fenix_Light_Green, shadowOf(main.get()).callGetThemeResId())
        val a = appearance.get()
        // The emoji menu is indexed by the position of DEVICE among EmojiSetting values; the next
        // two rows are toggles clicked once.
        pick(a.row(R.string.emoji), EmojiSetting.values().indexOf(EmojiSetting.DEVICE))
        a.row(R.string.use_rounded_avatars).performClick()
        a.row(R.string.use_absolute_dates).performClick()
        pick(a.row(R.string.layout), TweetLayoutSetting.WIDE.ordinal)
        pick(a.row(R.string.font_size), FontSize.BIGGER.ordinal)
        a.row(R.string.show_columns_tabs).performClick()
        // The live preview follows: the tweet text takes the new size.
        val text = a.findViewById<ViewGroup>(R.id.previewContainer).getChildAt(0).findViewById<TextView>(R.id.text)
        // The test expects BIGGER to be 18 sp. TextView reports pixels, so the expected value is
        // 18 times scaledDensity, for example 18 px at a scaledDensity of 1.0.
        assertEquals(18f * a.resources.displayMetrics.scaledDensity, text.textSize, 0.01f)
        a.row(R.string.auto_night_mode).performClick()
        // The night window is built around the current hour so the test passes at any time of day.
        // At hour 14 the start is (14 + 23) % 24 = 13:00 and the end is (14 + 1) % 24 = 15:55. At
        // hour 0 the window runs from 23:00 to 1:55, across midnight.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        (a.row(R.string.night_mode_start) as SettingTime).onTimeSet(null, (hour + 23) % 24, 0, 0)
        (a.row(R.string.night_mode_end) as SettingTime).onTimeSet(null, (hour + 1) % 24, 55, 0)
        a.row(R.string.night_theme).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        a.dialog<NightThemeSelectionDialog>().onItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        // The appearance screen is taken through pause, stop and destroy, and the looper drained,
        // before the stored values are read and the main screen's theme is checked.
        appearance.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        with(FenixApp.settings) {
            // The toggles were each clicked once, so useRoundedAvatars, useAbsoluteDateFormat,
            // showColumnTabs and nightMode are all expected true.
            assertEquals(listOf(EmojiSetting.DEVICE, true, true, TweetLayoutSetting.WIDE, FontSize.BIGGER, true, true, 7),
                    listOf(emojiStyle, useRoundedAvatars, useAbsoluteDateFormat, tweetLayout, fontSize, showColumnTabs, nightMode, nightModeTheme))
        }
        // Inside the night hours the open main screen is rebuilt on the night theme.
        assertEquals(R.style.Fenix_Dark_Green, shadowOf(main.get()).callGetThemeResId())
        // The tabs turned on above are shown on the still-open main screen.
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.tabs).visibility)
    }

    @Test
    fun `compose, gestures, notifications and sync settings, stats`() {
        val alice = user("alice")
        open(ComposeSettingsActivity::class.java).get().run {
            pick(row(R.string.show_undo_send_popup), ComposeUndo.ONLY_TWEETS.ordinal)
            // The test expects slider stop 2 of the undo interval to store 15.
            slide(row(R.string.undo_interval), 2)
        }
        assertEquals(ComposeUndo.ONLY_TWEETS to 15, FenixApp.settings.composeUndo to FenixApp.settings.composeUndoInterval)

        open(GesturesSettingsActivity::class.java).get().run {
            pick(row(R.string.single_tap), Action.LIKE.ordinal)
            pick(row(R.string.double_tap), Action.QUOTE.ordinal)
            pick(row(R.string.long_press), Action.RETWEET.ordinal)
            val seen = mutableListOf<Action>()
            // The appearance preview layout is inflated only to get a TweetView to attach the
            // gesture handler to.
            val view = LayoutInflater.from(this).inflate(R.layout.view_appearance_preview, null) as TweetView
            // The gesture callbacks are called directly with null events, and the listener records
            // the mapped action for each. The expected order therefore matches the three rows set
            // above.
            TweetViewGestures(view) { seen += it }.run { onSingleTapConfirmed(null); onDoubleTap(null); onLongPress(null) }
            assertEquals(listOf(Action.LIKE, Action.QUOTE, Action.RETWEET), seen)
        }

        val home = FenixApp.database.columnStore.getImmediate(alice.id)!!.first()
        val notifications = open(NotificationsSettingsActivity::class.java).get()
        notifications.run {
            row(R.string.mentions).performClick()
            // The home column's row is found by the label the column gives itself, not by a string
            // resource.
            row(home.getLabel(this)).performClick()
            row(R.string.vibrate).performClick()
            row(R.string.pulse_light).performClick()
            // Clicking the ringtone row starts a picker. Its result is then delivered with
            // receiveResult against that started intent.
            row(R.string.ringtone).performClick()
            val sound = Uri.parse("content://media/internal/audio/media/7")
            // Robolectric's media player only accepts data sources registered like this, so the
            // picked sound is registered before the result arrives.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo())
            shadowOf(this).receiveResult(next(this), Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        }
        val stored = FenixApp.settings.notifications(alice)
        // One click on the mentions row leaves mention notifications off for the account.
        assertFalse(stored.notifyMentions)
        // A new tweet is stored in the home column, and the notifier is called directly for that
        // column, whose notifications were switched on by its row above.
        FenixApp.database.userStore.addAll(alice.id, listOf(status(21, "new in home")))
        FenixApp.database.tweetStore.add(home.id, alice.id, listOf(status(21, "new in home")))
        FenixApp.notifications.newColumnTweets(alice, home)
        // single() fails if the call posted none or more than one notification.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The vibration pattern, picked sound and light colour come from the rows set above.
        assertEquals(listOf(200L, 200L), posted.vibrate.toList())
        assertEquals("content://media/internal/audio/media/7" to 0xffffaa00.toInt(), posted.sound.toString() to posted.ledARGB)

        val sync = open(SyncSettingsActivity::class.java)
        sync.get().run {
            row(R.string.stream_on_mobile).performClick()
            // The test expects slider stop 1 to store a refresh interval of 2, and the alarm below
            // to repeat every 2 × 60000 = 120000 ms.
            slide(row(R.string.update_interval), 1)
            row(R.string.sync_reading_position).performClick()
            row(R.string.show_web_previews).performClick()
        }
        // The sync screen is destroyed before the stored values and the scheduled alarm are read.
        sync.pause().stop().destroy()
        // The one click on stream on mobile leaves streamWifiOnly false, and the reading-position
        // and web-preview rows are flipped once each.
        with(FenixApp.settings) { assertEquals(listOf(false, 2, true, false), listOf(streamWifiOnly, refreshInterval, syncReadingPosition, showWebPreviews)) }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Exactly one alarm must be scheduled, at the new interval.
        assertEquals(listOf(2 * 60000L), alarms.map { it.interval })

        val settings = open(SettingsActivity::class.java).get()
        // The stats screen is opened by a long click, not a normal click.
        settings.findViewById<View>(R.id.stats).performLongClick()
        val stats = open(StatsActivity::class.java, next(settings)).get()
        // The count covers the one tweet stored for the notification check above.
        assertTrue(stats.findViewById<TextView>(R.id.stats).text.contains("# tweets = 1\n"))
    }

    @Test
    fun `a stored ringtone that cannot be found shows as none`() {
        // The ringtone is set to a media URI for which no media info is registered.
        FenixApp.settings.notifications(user("alice")).ringtone = "content://media/internal/audio/media/99"
        open(NotificationsSettingsActivity::class.java).get().run {
            // A ringtone that cannot be resolved is summarised with the string for none.
            assertEquals(getString(R.string.none), row(R.string.ringtone).findViewById<TextView>(R.id.summary).text.toString())
        }
    }

    @Test
    fun `back up and restore settings`() {
        val alice = user("alice")
        // Filters, a favourite user and several settings are given non-default values so the
        // restore can be seen bringing them back.
        FenixApp.database.filters.add(Filter.Keyword(keyword = "spoiler"))
        FenixApp.database.filters.add(Filter.User(userId = 5, userScreenName = "five"))
        val fav = User(5, "Five", "five", "https://pbs.twimg.com/5.jpg", "", null, false)
        FenixApp.database.favoriteUsers.add(alice.id, fav)
        with(FenixApp.settings) { currentTheme = 1; useRoundedAvatars = true; fontSize = FontSize.BIG; refreshInterval = 30; showWebPreviews = false }

        val backup = open(BackupSettingsActivity::class.java).get()
        backup.row(R.string.backup).performClick()
        // The backup row starts a chooser, and the share intent sits inside it as EXTRA_INTENT
        // with the backup as its stream.
        val share = next(backup).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The backup is served through the app's file provider authority.
        assertEquals("it.tallarel.android.fenix2.preview.fileprovider", uri.authority)
        // The backup text is copied to a temporary file because the app's storage is wiped next.
        // The restore then reads it back through a file URI.
        val file = File.createTempFile("backup", ".fenix2").apply { writeText(app.contentResolver.openInputStream(uri)!!.reader().readText()) }

        // A fresh install: no preferences, no database.
        app.getSharedPreferences("fenix2", Context.MODE_PRIVATE).edit().clear().commit()
        // New DatabaseModule and Settings instances are assigned after clearing, so the app reads
        // the emptied preferences and database.
        app.deleteDatabase("fenix2")
        FenixApp.database = DatabaseModule(app)
        FenixApp.settings = Settings(app, FenixApp.database)
        // Confirms the wipe before restoring.
        assertTrue(FenixApp.database.filters.getFiltersImmediate().isEmpty())

        val restore = open(BackupSettingsActivity::class.java).get()
        restore.row(R.string.restore).performClick()
        // The restore row starts a file picker; the temporary file's URI is delivered as the
        // picker's result.
        shadowOf(restore).receiveResult(next(restore), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(restore.getString(R.string.settings_restored), ShadowToast.getTextOfLatestToast())
        // A keyword filter prints as its keyword and a user filter as @ plus the screen name, in
        // the order they were added.
        assertEquals(listOf("spoiler", "@five"), FenixApp.database.filters.getFiltersImmediate().map { it.toString() })
        assertEquals(listOf("five"), FenixApp.database.favoriteUsers.getImmediate(alice.id).map { it.screenName })
        with(FenixApp.settings) { assertEquals(listOf(1, true, FontSize.BIG, 30, false), listOf(currentTheme, useRoundedAvatars, fontSize, refreshInterval, showWebPreviews)) }
    }
}
