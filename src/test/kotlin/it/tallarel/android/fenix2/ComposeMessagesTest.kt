/*
 * Exercises composing, drafts, mention autocomplete, GIF search and the direct-message screens and
 * services under Robolectric. Before each test a new StubServer is started with alice and bob, and
 * alice signed in. Screens are built from the intents the app itself started, taken from the
 * shadow queues, and intent services are run synchronously with handleIntent, so once a send
 * returns its effect can be read from the server's tweets and messages. idle drains the main
 * looper, and idleUntil repeats it with 10 ms sleeps for up to 15 s while background work
 * finishes. Native graphics mode lets pictures be decoded and encoded as they would be on a
 * device.
 */
package it.tallarel.android.fenix2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.compose.ComposeService
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.compose.ComposeUndoService
import it.tallarel.android.fenix2.compose.GifSearchActivity
import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.messages.DeleteConversationService
import it.tallarel.android.fenix2.messages.DmDataFetcher
import it.tallarel.android.fenix2.sync.AccountsSync
import it.tallarel.android.fenix2.sync.FriendsUpdater
import it.tallarel.android.fenix2.util.MutableListAdapter
import com.bumptech.glide.Priority
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubserver.StubServer
import twitter4j.MessageData
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

/** Compose and direct messages, from their screens and services against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded and re-encoded for real
class ComposeMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    /**
     * User ids set by start before each test; 0 only until start has run.
     */
    private var alice = 0L
    private var bob = 0L
    /**
     * The Account for alice that ComposeService.send and AccountsSync are given.
     */
    private lateinit var account: Account

    @Before fun start() {
        server = StubServer.start()
        alice = server.addUser("alice", "Alice")
        bob = server.addUser("bob", "Bob")
        account = signIn(server, alice, "alice")
    }

    /**
     * Some tests stop the server themselves to make requests fail, so it is stopped here only if
     * still running.
     */
    @After fun stop() { if (!server.stopped) server.stop() }

    /**
     * Runs only the tasks already due, without moving the looper clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Reads the server's tweet map under its lock because app threads may be writing to it. The
     * tests treat its order as posting order, with last() as the newest tweet.
     */
    private fun tweets(userId: Long = alice) = synchronized(server.lock) { server.twitter.tweets.values.filter { it.userId == userId } }
    /**
     * Writes a new 8×6 RGB PNG to pick.png in the cache directory on every call, replacing any
     * earlier one.
     */
    private fun picture() = File(app.cacheDir, "pick.png").apply { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
    /**
     * Consumes the next started activity and builds that screen from its intent.
     */
    private inline fun <reified A : Activity> started(): A = Robolectric.buildActivity(A::class.java, shadowOf(app).nextStartedActivity).setup().get()
    private fun compose(intent: Intent = Intent(app, ComposeActivity::class.java)) = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup().get()
    private fun <V : View> Activity.view(id: Int): V = findViewById(id)
    /**
     * Moves the cursor to the end and appends, so text watchers see an edit at the cursor, as they
     * would for typing.
     */
    private fun EditText.type(s: String) { setSelection(length()); text.append(s) }
    private fun ComposeActivity.text() = view<EditText>(R.id.composeText).text.toString()
    private fun ComposeActivity.attachments() = view<RecyclerView>(R.id.attachments).adapter!!.itemCount
    /**
     * Typing and clicking send only queue ComposeService; idle runs the posted work and runCompose
     * runs the queued service, so the tweet is on the server when post returns.
     */
    private fun ComposeActivity.post(text: String) {
        view<EditText>(R.id.composeText).type(text)
        view<View>(R.id.sendButton).performClick()
        idle()
        runCompose()
    }
    /**
     * Takes the next started service intent and runs ComposeService's handleIntent on it on this
     * thread.
     */
    private fun runCompose() = Robolectric.buildIntentService(ComposeService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
    /**
     * Clicks a button that launches a picker, then answers the activity-for-result it started with
     * RESULT_OK and data, as the picker would.
     */
    private fun pick(activity: Activity, button: Int, data: Intent) {
        activity.view<View>(button).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }
    /**
     * A RecyclerView with no layout has no item views, so it is measured and laid out at 1080×1920
     * before the holder for position is requested; the !! throws if that position is off screen.
     */
    private fun RecyclerView.item(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun RecyclerView.items() = (adapter as MutableListAdapter<*, *>).items()
    /**
     * Idles first so pending fragment transactions have shown the dialog, then returns the most
     * recently added fragment of type D.
     */
    private inline fun <reified D : DialogFragment> FragmentActivity.dialog(): D { idle(); return supportFragmentManager.fragments.filterIsInstance<D>().last() }
    private fun DialogFragment.confirm() { (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Builds a fresh row view for position and clicks it, since the list is not laid out.
     */
    private fun ListView.click(position: Int) { performItemClick(adapter.getView(position, null, this), position, 0); idle() }
    /**
     * Blocks for the first emission of the drafts stream and fails after 10 s.
     */
    private fun drafts() = FenixApp.database.drafts.get().timeout(10, TimeUnit.SECONDS).toBlocking().first()
    /**
     * Reads the standard text extra of the notification with this id; null when no such
     * notification is posted.
     */
    private fun notificationText(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence("android.text")?.toString()

    @Test fun `post a tweet - text from two accounts, then a gallery image re-encoded into compose_cache`() {
        signIn(server, bob, "bob")
        // Alice is made current after bob's sign-in, so compose starts with alice and clicking row
        // 1 adds bob as a second sender.
        FenixApp.settings.currentAccountId = alice
        val both = compose()
        idleUntil { both.view<RecyclerView>(R.id.accounts).adapter?.itemCount == 2 }
        both.view<RecyclerView>(R.id.accounts).item(1).performClick()
        both.post("hello from both")
        assertEquals(listOf("hello from both"), tweets(alice).map { it.text })
        assertEquals(listOf("hello from both"), tweets(bob).map { it.text })

        val withImage = compose()
        // The picked PNG must show up in compose_cache under the external cache directory as a
        // single JPEG.
        pick(withImage, R.id.launchGallery, Intent().setData(Uri.fromFile(picture())))
        idleUntil { withImage.attachments() == 1 }
        val cached = File(app.externalCacheDir, "compose_cache").listFiles()!!
        assertEquals(listOf("jpg"), cached.map { it.extension })
        withImage.post("a picture")
        val posted = tweets().last()
        assertEquals(1, posted.media.size)
        assertEquals("photo", server.twitter.media[posted.media[0]]!!.type)
    }

    /**
     * Every failure below posts to the same notification id, so each check reads the newest
     * message on it.
     */
    @Test fun `a failed post saves a draft and posts tap to retry, a duplicate shows already sent, shares open compose`() {
        // Queues ComposeService for alice's account and runs it at once.
        fun send(text: String) { ComposeService.send(app, listOf(account), StatusUpdate(text)); runCompose() }
        send("same")
        // The same text twice makes the second send a duplicate, which is reported without saving
        // a draft.
        send("same")
        assertEquals(app.getString(R.string.you_already_sent_this_tweet), notificationText(100))
        // The 300-character tweet is rejected and saved as a draft, with a tap-to-retry
        // notification.
        send("x".repeat(300))
        assertEquals(app.getString(R.string.tap_to_retry), notificationText(100))
        // With no active network the service reports being offline instead of trying to post.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        send("offline")
        assertEquals(app.getString(R.string.you_are_offline_tap_to_retry), notificationText(100))
        // Only the two failed sends were saved as drafts, in the order they failed.
        assertEquals(listOf("x".repeat(300), "offline"), drafts().map { it.statusUpdate.text })
        // The notification's content intent is a PendingIntent; its last saved intent must open
        // compose with the offline draft's text.
        val retry = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100).contentIntent).savedIntents.last()
        assertEquals("offline", compose(retry).text())

        val text = compose(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Title").putExtra(Intent.EXTRA_TEXT, "look"))
        // A shared subject and text are joined with a line break.
        assertEquals("Title\nlook", text.text())
        val image = compose(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture())))
        idleUntil { image.attachments() == 1 }
    }

    @Test fun `a picture still loading when the screen is recreated is attached after it`() {
        val controller = Robolectric.buildActivity(ComposeActivity::class.java, Intent(app, ComposeActivity::class.java)).setup()
        pick(controller.get(), R.id.launchGallery, Intent().setData(Uri.fromFile(picture())))
        // Recreating before the picked image has been processed must still leave it attached in
        // the new instance.
        controller.recreate()
        idleUntil { controller.get().attachments() == 1 }
    }

    @Test fun `reply without an excluded recipient, and quote`() {
        server.addUser("carol", "Carol")
        val id = server.addTweet(bob, "hi @carol and @alice")
        val tweet = FenixApp.api.twitterClient().getTweet(id, alice)
        // Bob's tweet mentions carol and alice; replying as alice leaves her out, so the reply is
        // addressed to @bob and @carol.
        ComposeActivity.reply(app, tweet)
        val reply = started<ComposeActivity>()
        val replyingTo = reply.view<TextView>(R.id.replyingTo)
        assertEquals("Replying to @bob and @carol", replyingTo.text.toString())
        reply.view<View>(R.id.replyingToContainer).performClick()
        val recipients = reply.dialog<DialogFragment>()
        val list = recipients.dialog.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        // Clearing row 0's checkbox removes @carol, so row 0 of the recipients list is carol.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.checkbox).performClick()
        recipients.dismiss()
        idle()
        assertEquals("Replying to @bob", replyingTo.text.toString())
        reply.post("hey")
        // The remaining recipients are put in front of the typed text, and the reply points at
        // bob's tweet.
        assertEquals("@bob hey", tweets().last().text)
        assertEquals(id, tweets().last().replyTo)

        ComposeActivity.quote(app, tweet)
        started<ComposeActivity>().post("so true")
        assertEquals(id, tweets().last().quoted)
    }

    @Test fun `an excluded recipient stays excluded when the screen is recreated`() {
        server.addUser("carol", "Carol")
        ComposeActivity.reply(app, FenixApp.api.twitterClient().getTweet(server.addTweet(bob, "hi @carol and @alice"), alice))
        val controller = Robolectric.buildActivity(ComposeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        controller.get().view<View>(R.id.replyingToContainer).performClick()
        val recipients = controller.get().dialog<DialogFragment>()
        val list = recipients.dialog.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        // Excludes @carol before the recreate, which must keep that exclusion.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.checkbox).performClick()
        recipients.dismiss()
        idle()
        controller.recreate()
        assertEquals("Replying to @bob", controller.get().view<TextView>(R.id.replyingTo).text.toString())
        controller.get().post("hey")
        assertEquals("@bob hey", tweets().last().text)
    }

    @Test fun `a recipient lookup that fails keeps the excluded recipients`() {
        server.addUser("carol", "Carol")
        ComposeActivity.reply(app, FenixApp.api.twitterClient().getTweet(server.addTweet(bob, "hi @carol and @alice"), alice))
        val reply = started<ComposeActivity>()
        reply.view<View>(R.id.replyingToContainer).performClick()
        val list = reply.dialog<DialogFragment>().dialog.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.checkbox).performClick()
        reply.dialog<DialogFragment>().dismiss()
        idle()
        // With the server stopped, reopening the recipients dialog makes its lookup fail.
        server.stop()
        reply.view<View>(R.id.replyingToContainer).performClick()
        // Makes the new dialog's fragment transaction run now, so the dialog is in the fragment
        // list before it is read.
        reply.supportFragmentManager.executePendingTransactions()
        val failing = reply.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        // The failing dialog removes itself; the previously excluded recipient must stay excluded.
        idleUntil { !failing.isAdded }
        assertEquals("Replying to @bob", reply.view<TextView>(R.id.replyingTo).text.toString())
    }

    @Test fun `the recipients dialog comes back after the process was ended`() {
        server.addUser("carol", "Carol")
        ComposeActivity.reply(app, FenixApp.api.twitterClient().getTweet(server.addTweet(bob, "hi @carol and @alice"), alice))
        val intent = shadowOf(app).nextStartedActivity
        val c = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup()
        c.get().view<View>(R.id.replyingToContainer).performClick()
        c.get().dialog<DialogFragment>()
        val state = android.os.Bundle().also { c.saveInstanceState(it) }
        // Writing the saved state into a Parcel and reading it back keeps only what survives
        // parcelling, as after the process has ended.
        val parcel = android.os.Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        // The new activity is set up from the same intent and the restored bundle, so it must
        // rebuild the recipients dialog itself.
        val restored = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup(parcel.readBundle(app.classLoader)).get()
        val list = restored.dialog<DialogFragment>().dialog.findViewById<ListView>(R.id.list)
        // The restored dialog lists one recipient; clearing it must still reach the reply and
        // leave only @bob.
        idleUntil { list.adapter?.count == 1 }
        // A choice made in the restored dialog reaches the reply.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.checkbox).performClick()
        restored.dialog<DialogFragment>().dismiss()
        idle()
        assertEquals("Replying to @bob", restored.view<TextView>(R.id.replyingTo).text.toString())
    }

    @Test fun `undo - the countdown posts when it ends, cancelling saves a draft and reopens compose`() {
        FenixApp.settings.composeUndo = ComposeUndo.TWEETS_AND_REPLIES
        // Overlay permission lets ComposeUndoService add its countdown window.
        ShadowSettings.setCanDrawOverlays(true)
        fun undo(text: String): View {
            compose().apply { view<EditText>(R.id.composeText).type(text); view<View>(R.id.sendButton).performClick() }
            idle()
            // Runs onStartCommand with flags 0 and start id 1 on the service that compose started.
            val service = Robolectric.buildService(ComposeUndoService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            // The countdown view is the last view the service added to the window manager.
            val overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.last()
            assertEquals(text, overlay.findViewById<TextView>(R.id.statusText).text.toString())
            return overlay
        }
        val countdown = undo("after the countdown").findViewById<ProgressBar>(R.id.undoCountDown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two seconds in, the progress bar is still below 500 and nothing has been posted.
        assertTrue("progress ${countdown.progress}", countdown.progress < 500)
        assertTrue(tweets().isEmpty())
        // By six seconds the countdown has ended and queued ComposeService, which runCompose then
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        runCompose()
        assertEquals(listOf("after the countdown"), tweets().map { it.text })

        // Cancel stops the countdown and reopens compose with the text.
        undo("not yet").findViewById<View>(R.id.cancelButton).performClick()
        val reopened = started<ComposeActivity>()
        assertEquals("not yet", reopened.text())
        // Six more seconds pass with no new tweet, and the draft list is empty while the reopened
        // screen holds the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, tweets().size)
        assertTrue(drafts().isEmpty())
    }

    @Test fun `tweet storm - the preview splits over-length text into numbered parts that fit, sending posts the chain`() {
        // word1 to word9 are 5 characters and word10 to word60 are 6, so with 59 spaces the text
        // is 45 + 306 + 59 = 410 characters, over one tweet.
        val words = (1..60).joinToString(" ") { "word$it" }
        val compose = compose()
        compose.view<EditText>(R.id.composeText).type(words)
        compose.view<View>(R.id.sendButton).performClick()
        val preview = compose.dialog<DialogFragment>()
        val list = preview.dialog.findViewById<ListView>(R.id.list)
        val parts = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        // Each part starts with its number and "/ ". Comparing the first three characters assumes
        // fewer than ten parts.
        assertEquals((1..parts.size).map { "$it/ " }, parts.map { it.take(3) })
        assertTrue(parts.all { it.length <= 140 })
        // Joining the part bodies with spaces gives back the original text, so splits fall on
        // spaces and no word is lost or cut.
        assertEquals(words, parts.joinToString(" ") { it.substringAfter("/ ") })
        (preview.dialog as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        runCompose()
        val chain = tweets()
        assertEquals(parts, chain.map { it.text })
        // Each posted part replies to the one before it, and the first replies to nothing.
        assertEquals(listOf(null) + chain.dropLast(1).map { it.id }, chain.map { it.replyTo })
    }

    @Test fun `drafts - leaving with text saves one, DraftsDialog lists it, picking restores and deletes it`() {
        val first = compose()
        first.view<EditText>(R.id.composeText).type("keep me")
        // Leaving with text asks whether to save it, and confirming saves a draft and closes the
        // screen.
        first.onBackPressed()
        first.dialog<DialogFragment>().confirm()
        assertTrue(first.isFinishing)

        val second = compose()
        shadowOf(second).clickMenuItem(R.id.action_drafts)
        val list = second.dialog<DialogFragment>().dialog.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter.count == 1 }
        assertEquals("keep me", (list.adapter.getItem(0) as Draft).statusUpdate.text)
        // Picking a draft must put its text into compose and delete it from the store.
        list.click(0)
        assertEquals("keep me", second.text())
        assertTrue(drafts().isEmpty())
    }

    @Test fun `deleting a draft from a reused row deletes the draft that row shows`() {
        listOf("first", "second").forEach { FenixApp.database.drafts.add(StatusUpdate(it)) }
        val compose = compose()
        shadowOf(compose).clickMenuItem(R.id.action_drafts)
        val list = compose.dialog<DialogFragment>().dialog.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter.count == 2 }
        val row = list.adapter.getView(0, null, list)
        // Rebinding the row made for position 0 to position 1 makes it a reused view; the delete
        // button must follow what the row shows now.
        list.adapter.getView(1, row, list)
        val shown = row.findViewById<TextView>(R.id.text).text.toString()
        row.findViewById<View>(R.id.delete).performClick()
        // Whichever draft the reused row showed is the one removed.
        assertEquals(listOf("first", "second") - shown, drafts().map { it.statusUpdate.text })
    }

    @Test fun `mention autocomplete - server search, then the local user store, picking completes the name`() {
        val compose = compose()
        val suggestions = compose.view<RecyclerView>(R.id.usersSuggestions)
        compose.view<EditText>(R.id.composeText).type("hi @bo")
        // "@bo" starts a user search on the server, which returns only bob.
        idleUntil { suggestions.items().isNotEmpty() }
        assertEquals(listOf("bob"), suggestions.items().map { (it as User).screenName })
        suggestions.item(0).performClick()
        // Picking completes the name and adds a space after it.
        assertEquals("hi @bob ", compose.text())

        FenixApp.database.userStore.add(alice, User(9, "Boris", "boris", "https://pbs.twimg.com/9.png", null, null, false))
        // With the server down, the next lookup must fall back to users stored locally for alice,
        // where boris was just added.
        server.stop()
        compose.view<EditText>(R.id.composeText).type("@bor")
        idleUntil { suggestions.items().map { (it as User).screenName } == listOf("boris") }
    }

    @Test fun `picking a suggestion replaces only the name, up to a line break`() {
        val compose = compose()
        val suggestions = compose.view<RecyclerView>(R.id.usersSuggestions)
        val text = compose.view<EditText>(R.id.composeText)
        // The cursor goes to the start, so the mention typed next sits in front of a line break.
        text.setText("\nsee you later")
        text.setSelection(0)
        text.text.insert(0, "hi @bo")
        idleUntil { suggestions.items().isNotEmpty() }
        suggestions.item(0).performClick()
        // Only "@bo" is replaced, and the text after the line break is left untouched.
        assertEquals("hi @bob \nsee you later", compose.text())
    }

    @Test fun `GifSearchActivity shows trending and found GIFs, picking one attaches it`() {
        server.addGif("funny cat")
        server.addGif("dog")
        val compose = compose()
        compose.view<View>(R.id.attachGif).performClick()
        val request = shadowOf(compose).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(GifSearchActivity::class.java, request).setup().get()
        val list = search.view<RecyclerView>(R.id.list)
        // Both GIFs are shown before any query.
        idleUntil { list.adapter!!.itemCount == 2 }
        search.view<SearchView>(R.id.searchView).setQuery("cat", true)
        idleUntil { list.adapter!!.itemCount == 1 }
        list.item(0).performClick()
        assertEquals("https://media.giphy.com/media/stub1/giphy.gif", shadowOf(search).resultIntent.dataString)
        // Hands the search screen's result back to compose as the system would for the request
        // compose started.
        shadowOf(compose).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idleUntil { compose.attachments() == 1 }
        compose.post("a gif")
        // A picked GIF is uploaded as an animated GIF, not as a photo.
        assertEquals("animated_gif", server.twitter.media[tweets().last().media[0]]!!.type)
    }

    // ---- direct messages ----

    private fun conversation(): ActivityController<ConversationDetailActivity> {
        // Syncing fills the local store with bob's message, and the conversation is opened for the
        // user stored on its first message.
        server.addMessage(bob, alice, "hello alice")
        AccountsSync().sync(account)
        ConversationDetailActivity.start(app, FenixApp.database.directMessages.getImmediate(alice, bob)[0].user)
        return Robolectric.buildActivity(ConversationDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }
    private fun ConversationDetailActivity.messages() = view<RecyclerView>(R.id.list)
    /**
     * The list holds the newest message first, as the assertions below expect.
     */
    private fun ConversationDetailActivity.texts() = messages().items().map { (it as DirectMessage).text }
    private fun ConversationDetailActivity.send(text: String) {
        view<EditText>(R.id.message).setText(text)
        view<View>(R.id.send).performClick()
    }
    /**
     * Everything alice's account has on the server, received and sent.
     */
    private fun serverDms() = FenixApp.api.twitterClient().getMessages() + FenixApp.api.twitterClient().getSentMessages()

    @Test fun `MessageUserDialog lists followers for an empty query and search results otherwise, picking opens the conversation`() {
        // Bob follows alice and FriendsUpdater copies that into the user store, which the empty
        // query lists.
        server.follow(bob, alice)
        val carol = server.addUser("carol", "Carol")
        FriendsUpdater(FenixApp.api.twitterClient(), FenixApp.database.userStore).update()
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        conversations.view<View>(R.id.composeButton).performClick()
        val dialog = conversations.dialog<DialogFragment>().dialog
        val list = dialog.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.items().map { (it as User).screenName } == listOf("bob") }
        dialog.findViewById<EditText>(R.id.query).setText("car")
        idleUntil { list.items().map { (it as User).screenName } == listOf("carol") }
        list.item(0).performClick()
        val next = shadowOf(conversations).nextStartedActivity
        assertEquals(ConversationDetailActivity::class.java.name, next.component!!.className)
        // The picked user travels to ConversationDetailActivity as the "user" extra.
        assertEquals(carol, next.getParcelableExtra<User>("user")!!.id)
    }

    @Test fun `a conversation shows both sides, sends text and an image, holds back its notifications and is read on leaving`() {
        val controller = conversation()
        val chat = controller.get()
        // Clears earlier notifications, so later checks count only those from this point on.
        val notifications = app.getSystemService(NotificationManager::class.java).apply { cancelAll() }
        idleUntil { chat.texts() == listOf("hello alice") }
        chat.send("hi bob")
        idleUntil { chat.texts() == listOf("hi bob", "hello alice") }
        pick(chat, R.id.launchGallery, Intent().setData(Uri.fromFile(picture())))
        idleUntil { chat.view<View>(R.id.attachmentContainer).visibility == View.VISIBLE }
        chat.send("a picture")
        idleUntil { chat.texts().size == 3 }
        // Position 0 is the newest message, the one with the picture.
        val attachment = chat.messages().item(0).findViewById<ImageView>(R.id.attachment)
        idleUntil { attachment.drawable != null }
        assertTrue(serverDms().any { it.text == "a picture" && it.mediaEntities.size == 1 })

        server.addMessage(bob, alice, "still there?")
        AccountsSync().sync(account)
        // A message that arrives while the conversation is open gives no notification.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        controller.pause()
        // Pausing the screen marks the conversation read.
        idleUntil { FenixApp.database.directMessages.getUnreadCount(alice).toBlocking().first() == 0 }
        controller.stop().destroy()
        server.addMessage(bob, alice, "bye")
        AccountsSync().sync(account)
        // With the screen gone, a new message notifies again and shows its text.
        assertEquals("bye", shadowOf(notifications).allNotifications.single().extras.getCharSequence("android.text").toString())
    }

    @Test fun `a failed user search in MessageUserDialog says so`() {
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        conversations.view<View>(R.id.composeButton).performClick()
        val dialog = conversations.dialog<DialogFragment>().dialog
        // With the server stopped, the search started by the query fails and must show a toast.
        server.stop()
        dialog.findViewById<EditText>(R.id.query).setText("car")
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cannot_search_users) }
    }

    @Test fun `granting storage access in a conversation shows the recent pictures`() {
        val chat = conversation().get()
        repeat(2) { app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "p$it.jpg") }) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Calls the result callback directly, as the system would after the grant; the two images
        // inserted above must then be listed.
        chat.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, chat.view<RecyclerView>(R.id.recentPictures).adapter?.itemCount)
    }

    @Test fun `a message picture's stream is closed when Glide cleans up`() {
        val client = FenixApp.api.twitterClient()
        // Uploads the picture, sends it in a message and fetches it back through the message's
        // media URL.
        val sent = client.sendMessage(MessageData(bob, "pic").apply { setMediaId(client.uploadMedia(picture())) })
        val fetcher = DmDataFetcher(sent.mediaEntities[0].mediaURLHttps, client)
        val stream = fetcher.loadData(Priority.NORMAL)!!
        fetcher.cleanup()
        // After cleanup the fetched stream must refuse reads.
        assertTrue(runCatching { stream.read() }.isFailure)
    }

    @Test fun `message actions copy, share, translate and delete an own message`() {
        val chat = conversation().get()
        chat.send("mine")
        idleUntil { chat.texts() == listOf("mine", "hello alice") }
        // Long-presses a message and clicks the action whose row text equals the given string
        // resource.
        fun action(position: Int, label: Int) {
            chat.messages().item(position).performLongClick()
            val list = chat.dialog<DialogFragment>().dialog.findViewById<ListView>(R.id.list)
            list.click((0 until list.adapter.count).first { (list.adapter.getView(it, null, list) as TextView).text == app.getString(label) })
        }
        action(1, R.string.copy_text)
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("hello alice"))
        action(1, R.string.share_tweet_text)
        // Sharing starts a chooser, and the wrapped intent carries the message text.
        assertEquals("hello alice", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        action(1, R.string.translate)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("http://translate.google.com/#auto/"))
        // Position 0 is alice's own "mine", the only message she may delete; it must go both
        // locally and on the server.
        action(0, R.string.delete_message)
        idleUntil { chat.texts() == listOf("hello alice") }
        assertEquals(listOf("hello alice"), serverDms().map { it.text })
    }

    @Test fun `deleting the conversation removes its messages through DeleteConversationService`() {
        val chat = conversation().get()
        shadowOf(chat).clickMenuItem(R.id.action_delete_conversation)
        // Confirming closes the screen and queues DeleteConversationService, which is then run
        // synchronously.
        chat.dialog<DialogFragment>().confirm()
        assertTrue(chat.isFinishing)
        Robolectric.buildIntentService(DeleteConversationService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        assertTrue(FenixApp.database.directMessages.getImmediate(alice, bob).isEmpty())
        assertTrue(serverDms().isEmpty())
    }

    @Test fun `MessagesUpdater brings new messages in during sync`() {
        server.addMessage(bob, alice, "one")
        server.addMessage(alice, bob, "two")
        AccountsSync().sync(account)
        assertEquals(setOf(DirectMessage.Type.SENT to "two", DirectMessage.Type.RECEIVED to "one"),
                FenixApp.database.directMessages.getImmediate(alice, bob).map { it.type to it.text }.toSet())
        // The stored message carries bob's user, the other side of the conversation.
        assertEquals("bob", FenixApp.database.directMessages.getImmediate(alice, bob)[0].user.screenName)
        // Read messages stay read: a sync fetches only messages newer than the stored ones.
        val unread = { FenixApp.database.directMessages.getUnreadCount(alice).toBlocking().first() }
        FenixApp.database.directMessages.markAllRead(alice)
        AccountsSync().sync(account)
        // Syncing again after markAllRead must not bring the read messages back as unread.
        assertEquals(0, unread())
        server.addMessage(bob, alice, "three")
        AccountsSync().sync(account)
        // One new message makes exactly one unread.
        assertEquals(1, unread())
    }
}
