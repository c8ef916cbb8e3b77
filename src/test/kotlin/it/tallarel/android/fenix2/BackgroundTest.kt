/*
 * Runs the background parts — sync service, notifications, streaming service, scheduled jobs,
 * reading-position upload and the column widget — under Robolectric against a StubServer whose
 * users exist from construction. Each test seeds the server and database, then starts services and
 * jobs directly through Robolectric builders. It checks what they stored in FenixApp.database,
 * FenixApp.syncStatus and settings, or in the shadow notification, alarm and widget managers.
 * Asynchronous results are awaited with until(), which advances the main looper's clock while it
 * polls. offMain() is used when a check would block the main thread.
 */
package it.tallarel.android.fenix2

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.manager.RequestManagerRetriever
import it.tallarel.android.fenix2.api.twitter.TweetMarkerService
import it.tallarel.android.fenix2.appwidget.ColumnWidgetConfigActivity
import it.tallarel.android.fenix2.appwidget.ColumnWidgetProvider
import it.tallarel.android.fenix2.appwidget.ColumnWidgetService
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.streaming.StreamService
import it.tallarel.android.fenix2.sync.DataTrimScheduler
import it.tallarel.android.fenix2.sync.SettingsSyncScheduler
import it.tallarel.android.fenix2.sync.SyncScheduler
import it.tallarel.android.fenix2.theme.appThemes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.StubServer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Notifications, streaming, sync, reading position and the widget, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started server and
     * these two users.
     */
    private val server = StubServer.start()
    private val alice = server.addUser("alice", "Alice")
    private val bob = server.addUser("bob", "Bob")
    /**
     * A getter rather than a stored value, so it always reads the current FenixApp.database.
     */
    private val db get() = FenixApp.database

    /** Glide is one per process: the next test gets its own, bound to its own application and main looper. */
    @After fun stop() {
        server.stop()
        // tearDown is not public, so it is called through reflection.
        Glide::class.java.getDeclaredMethod("tearDown").apply { isAccessible = true }.invoke(null)
        // The retriever holds its own application-level manager, cleared separately so the next
        // test builds a new one.
        RequestManagerRetriever::class.java.getDeclaredField("applicationManager").apply { isAccessible = true }.set(RequestManagerRetriever.get(), null)
    }

    /**
     * Runs `check` on a separate thread while this thread keeps draining the main looper every 5
     * ms. Work that the check waits for and that must run on the main thread can then finish. The
     * check's result, or its exception, is returned through get().
     */
    private fun offMain(check: () -> Boolean): Boolean {
        val result = Executors.newSingleThreadExecutor().submit(Callable { check() })
        while (!result.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return result.get()
    }

    /**
     * Polls `done` and advances the main looper's clock 50 ms per round so delayed posts fire,
     * sleeping 20 ms for background threads. It fails with the label once 20 seconds pass.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.columnTitle).text.toString()
    /**
     * The first column of the given type for the account; first() throws if the account has none.
     */
    private fun column(accountId: Long, type: Column.Type) = db.columnStore.getImmediate(accountId)!!.first { it.type == type }

    @Test fun `notifications - posted with the settings, a tap opens that account and column, a dismiss moves the marker`() {
        val a = signIn(server, alice, "alice")
        server.follow(alice, bob)
        // A search column is added, and the line below switches notifications on for it, along
        // with vibration, light and a ringtone.
        val search = db.columnStore.addColumn(Column(accountId = alice, type = Column.Type.SEARCH, query = "hello"))
        FenixApp.settings.notifications(a).apply { vibrate = true; light = true; ringtone = "content://ring"; notifyColumn(column(alice, Column.Type.SEARCH), true) }
        // Marking the other user as a favourite is what produces the FAVORITES notification.
        db.favoriteUsers.add(alice, User(bob, "Bob", "bob", "", null, null, false))
        // Signing in a third account makes it current, so tapping the column notification must
        // switch back to the first account.
        signIn(server, server.addUser("carol"), "carol")
        server.addTweet(bob, "hello world")
        val mention = server.addTweet(bob, "@alice hi")
        server.addMessage(bob, alice, "psst")
        // Runs one sync synchronously with no intent; it is expected to post exactly one
        // notification per type.
        Robolectric.buildIntentService(SyncScheduler::class.java).handleIntent()

        val byType = notifications().associateBy { it.extras.getString("it.tallarel.android.fenix2.type") }
        assertEquals(setOf("MENTIONS", "MESSAGE", "COLUMN", "FAVORITES"), byType.keys)
        assertEquals("Mentioned by @bob", byType["MENTIONS"]!!.title())
        assertEquals("New message from @bob", byType["MESSAGE"]!!.title())
        assertEquals("hello: @bob tweeted", byType["COLUMN"]!!.title())
        // Every notification carries the configured sound, a two-entry vibration pattern and the
        // light timing.
        byType.values.forEach { assertEquals("content://ring", it.sound.toString()); assertEquals(2, it.vibrate.size); assertEquals(1000, it.ledOnMS) }

        // Dismissing the mentions notification records the notified mention as the account's
        // lastNotifiedMention.
        byType["MENTIONS"]!!.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mention, FenixApp.syncStatus.status(a).lastNotifiedMention)

        // The tap starts a MainActivity that switches the current account and finishes. It starts
        // a second MainActivity, which must show the search column, kept under the same id.
        byType["COLUMN"]!!.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val switch = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        assertTrue(switch.isFinishing)
        assertEquals(alice, FenixApp.settings.currentAccountId)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        until("search column shown") { title(main) == "hello" }
        assertEquals(search, db.columnStore.getImmediate(alice)!!.first { it.type == Column.Type.SEARCH }.id)
    }

    @Test fun `notifications of two accounts whose ids differ by one both stay`() {
        // The two account ids differ by one; a message to one and a mention of the other must both
        // be posted.
        val dave = server.addUser("dave", id = 700L)
        val erin = server.addUser("erin", id = 701L)
        signIn(server, dave, "dave"); signIn(server, erin, "erin")
        server.addMessage(bob, dave, "psst dave")
        server.addTweet(bob, "hi @erin")
        Robolectric.buildIntentService(SyncScheduler::class.java).handleIntent()
        assertEquals(setOf("MESSAGE", "MENTIONS"), notifications().map { it.extras.getString("it.tallarel.android.fenix2.type") }.toSet())
    }

    @Test fun `streaming - runs while an activity is started, pushed events land in tables and notifications`() {
        signIn(server, alice, "alice")
        server.follow(alice, bob)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is a connected mobile network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // With the default settings on a mobile network, starting the main screen starts no stream
        // service.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedService)
        first.pause().stop()
        // Once streaming on mobile is allowed, the next started main screen starts StreamService.
        FenixApp.settings.streamWifiOnly = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(StreamService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The shadow only records the start request, so the service is created here by hand to run
        // the stream.
        val service = Robolectric.buildService(StreamService::class.java).create()
        val timeline = column(alice, Column.Type.TIMELINE)
        // The stream counts as connected once a thread whose name contains "[Receiving stream]"
        // exists.
        until("stream connected") { Thread.getAllStackTraces().keys.any { "[Receiving stream]" in it.name } }
        // The events cover a timeline tweet, a mention, a follow and a like of the account's own
        // tweet, and a message. The follow and the like are the two activities expected below.
        val mine = server.addTweet(alice, "mine")
        server.addTweet(bob, "streamed")
        server.addTweet(bob, "@alice streamed mention")
        server.follow(bob, alice)
        server.like(bob, mine)
        server.addMessage(bob, alice, "streamed message")
        // Read off the main thread: the stream holds its transaction while the notification's avatar loads through it.
        until("events stored") { offMain {
            db.tweetStore.getImmediate(timeline).any { it.text == "streamed" } && db.mentions.getMostRecent(alice)?.text == "@alice streamed mention" &&
                db.directMessages.getMostRecent(alice)?.text == "streamed message" && db.activities.getRecent(alice, -1).size == 2
        } }
        // The mention, the interactions and the message each produce a notification of their type.
        until("notifications") { notifications().map { it.extras.getString("it.tallarel.android.fenix2.type") }.toSet() == setOf("MENTIONS", "INTERACTIONS", "MESSAGE") }

        main.pause().stop()
        // The service stop is expected only after the main looper's clock is advanced by 2
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(StreamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test fun `periodic sync - the alarm runs the accounts and favourites sync`() {
        val a = signIn(server, alice, "alice")
        server.follow(alice, bob)
        db.favoriteUsers.add(alice, User(bob, "Bob", "bob", "", null, null, false))
        server.addTweet(bob, "for the timeline")
        server.addTweet(bob, "@alice a mention")
        server.addMessage(bob, alice, "a message")
        server.addList(alice, "friends", bob)
        FenixApp.api.twitterClient(a).saveSearch("cats")

        // Scheduling sets a repeating alarm every 10 minutes. Its PendingIntent's saved intent is
        // then handed to the service to run one sync as the alarm would.
        SyncScheduler.scheduleSync(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(10 * 60 * 1000L, alarm.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        Robolectric.buildIntentService(SyncScheduler::class.java, intent).handleIntent()

        // The timeline is read newest first, so the mention, added after the plain tweet, comes
        // first.
        assertEquals(listOf("@alice a mention", "for the timeline"), db.tweetStore.getImmediate(column(alice, Column.Type.TIMELINE)).map { it.text })
        assertEquals("@alice a mention", db.mentions.getMostRecent(alice)!!.text)
        assertEquals("a message", db.directMessages.getMostRecent(alice)!!.text)
        assertEquals(listOf("friends"), db.twitterLists.getImmediate(alice).map { it.name })
        assertEquals(listOf("cats"), db.savedSearches.get(alice).toBlocking().first().map { it.query })
        // Both tweets by the favourite user are stored as recent favourite tweets.
        assertEquals(2, db.favoriteUsers.getRecentTweets(alice).size)
        assertTrue(FenixApp.syncStatus.lastBackgroundSync != null)
    }

    @Test fun `settings sync and trim jobs`() {
        val a = signIn(server, alice, "alice")
        val carol = server.addUser("carol")
        val dave = server.addUser("dave")
        // Sets up a follower, a followed user with retweets turned off, and a blocked user on the
        // server, all for the settings sync to copy.
        server.follow(dave, alice); server.block(alice, bob)
        server.follow(alice, carol); FenixApp.api.twitterClient(a).toggleUserRetweets(carol, false)
        // The job is started with null parameters and finishes asynchronously, so completion is
        // read from lastBackgroundSettingsSync.
        Robolectric.buildService(SettingsSyncScheduler::class.java).create().get().onStartJob(null)
        until("settings synced") { FenixApp.syncStatus.lastBackgroundSettingsSync != null }
        // The account's profile image URL is replaced by the one the server returns.
        assertEquals("http://pbs.twimg.com/profile_images/$alice/default.png", db.accountStore[alice]!!.profileImageUrl)
        assertEquals(listOf(carol), db.userStore.getFollowing(alice).toBlocking().first().map { it.id })
        assertEquals(listOf(dave), db.userStore.getFollowers(alice).toBlocking().first().map { it.id })
        assertTrue(db.userStore.isBlocked(alice, bob) && db.userStore.areRetweetsDisabled(alice, carol))

        val timeline = column(alice, Column.Type.TIMELINE)
        // 250 timeline tweets with ids 1 to 250, last read at 200. The trim is expected to keep
        // the 150 newest, ids 101 to 250, which include the read position and the 50 unread tweets
        // after it.
        val tweets = (1L..250L).map { status(it, "t$it") }
        db.userStore.addAll(alice, tweets); db.tweetStore.add(timeline.id, alice, tweets)
        db.columnStore.updateLastReadId(timeline, 200)
        Robolectric.buildService(DataTrimScheduler::class.java).create().get().onStartJob(null)
        until("trimmed") { FenixApp.syncStatus.lastTrim != null }
        val kept = db.tweetStore.getImmediate(timeline).map { it.id }
        assertEquals(150, kept.size)
        assertEquals(101L, kept.minOrNull())
        // Trimming leaves the last read id unchanged.
        assertEquals(200L, db.columnStore.getLastReadId(timeline))
    }

    @Test fun `the trim job reports that it has finished`() {
        signIn(server, alice, "alice")
        val job = Robolectric.buildService(DataTrimScheduler::class.java).create().get()
        job.onStartJob(null)
        // isJobFinished becomes true only once the job reports completion.
        until("job finished") { shadowOf(job).isJobFinished }
    }

    @Test fun `reading position - leaving the main screen uploads it, a refresh reads it back`() {
        val a = signIn(server, alice, "alice")
        FenixApp.settings.syncReadingPosition = true
        server.follow(alice, bob)
        // The last read id is set to the second of three tweets and becomes the position to
        // upload.
        val ids = (1..3).map { server.addTweet(bob, "tweet $it") }
        val timeline = column(alice, Column.Type.TIMELINE)
        db.columnStore.updateLastReadId(timeline, ids[1])
        // Destroying the main screen requests the upload. Other services may have been started
        // first, so the queue is read until the TweetMarkerService intent appears, and that intent
        // is run synchronously.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val upload = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == TweetMarkerService::class.java.name }
        Robolectric.buildIntentService(TweetMarkerService::class.java, upload).handleIntent()

        // The local position is moved back. A timeline update must then fetch the uploaded marker
        // and restore the second tweet's id.
        db.columnStore.updateLastReadId(timeline, ids[0])
        ColumnUpdater.create(column(alice, Column.Type.TIMELINE), FenixApp.api.twitterClient(a), db.tweetStore, db.userStore, db.filters).update()
        assertEquals(ids[1], db.columnStore.getLastReadId(timeline))
    }

    @Test fun `widget - configured column and theme, refreshed rows, header and row intents`() {
        val a = signIn(server, alice, "alice")
        server.follow(alice, bob)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a widget for the provider with the column_widget layout; its id is passed to the
        // configuration screen.
        val widgetId = manager.createWidget(ColumnWidgetProvider::class.java, R.layout.column_widget)
        val config = Robolectric.buildActivity(ColumnWidgetConfigActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        val themes = config.findViewById<RecyclerView>(R.id.themeList)
        // The theme list is measured and laid out by hand so view holders exist for its positions.
        themes.measure(0, 0); themes.layout(0, 0, 2000, 200)
        themes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        config.findViewById<View>(R.id.addWidget).performClick()
        val stored = FenixApp.settings.columnWidget(widgetId)!!
        // The stored theme index must point at the second of the themes whose accent matches the
        // current main colour.
        assertEquals(appThemes.filter { it.accentIndex == FenixApp.settings.currentMainColor }[1], appThemes[stored.theme])
        val widget = manager.getViewFor(widgetId)
        assertEquals("Alice", widget.findViewById<TextView>(R.id.account_name).text.toString())
        assertEquals("Timeline", widget.findViewById<TextView>(R.id.account_column).text.toString())

        val timeline = column(alice, Column.Type.TIMELINE)
        // The factory is requested from a created ColumnWidgetService for this widget id.
        val factory = Robolectric.buildService(ColumnWidgetService::class.java).create().get()
                .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        // The tweet is stored straight into the timeline; onDataSetChanged then reloads the
        // widget's rows from the database.
        val tweet = status(server.addTweet(bob, "widget tweet"), "widget tweet", bob)
        db.userStore.add(alice, tweet); db.tweetStore.add(timeline.id, alice, listOf(tweet))
        factory.onDataSetChanged()
        assertEquals(1, factory.count)
        // Applying the RemoteViews inflates the row so its text can be read.
        val row = factory.getViewAt(0).apply(app, null)
        assertEquals("widget tweet", row.findViewById<TextView>(R.id.tweet_text).text.toString())

        widget.findViewById<View>(R.id.toolbar).performClick()
        val header = shadowOf(app).nextStartedActivity
        // The header click starts the main screen with the widget's account as the switch_account
        // extra.
        assertEquals(a, header.getParcelableExtra<android.os.Parcelable>("switch_account"))
        assertEquals(MainActivity::class.java.name, header.component!!.className)
        // The list's click template PendingIntent is read from the view's tag, and its last saved
        // intent opens the tweet detail screen.
        val template = widget.findViewById<View>(R.id.list).tag as PendingIntent
        assertEquals(TweetDetailActivity::class.java.name, shadowOf(template).savedIntents.last().component!!.className)
    }
}
