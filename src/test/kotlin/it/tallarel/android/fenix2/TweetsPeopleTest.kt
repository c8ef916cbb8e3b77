/*
 * Robolectric tests of tweet detail, user profiles, the own profile screen, the media viewers,
 * peek overlays and the actions on tweets and users, all run against a StubServer. The @Before
 * method starts a server, adds alice and bob, and signs alice in; @After stops it, so every test
 * starts from those two users with alice as the current account. Helpers open activities with
 * explicit intents, pick the newest DialogFragment, collect texts, and poll with until. Assertions
 * check the screen together with the server's or the local database's state after each action.
 * noCrash turns an uncaught main-thread error into a test failure.
 */
package it.tallarel.android.fenix2

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.widget.ListView
import android.view.MotionEvent
import it.tallarel.android.fenix2.peek.ImagePeekView
import it.tallarel.android.fenix2.peek.PeekActionView
import it.tallarel.android.fenix2.peek.UserProfilePeekView
import it.tallarel.android.fenix2.peek.VideoPeekView
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.columns.view.ColumnAdapter
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.profile.BlockedUsersView
import it.tallarel.android.fenix2.user.UserMediaView
import org.robolectric.shadows.ShadowToast
import it.tallarel.android.fenix2.profile.ProfileDetailsActivity
import it.tallarel.android.fenix2.profile.ProfileEditorDialog
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetSourceActionsDialog
import it.tallarel.android.fenix2.tweet.ConversationDialog
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.api.flickr.getFlickrUrl
import it.tallarel.android.fenix2.api.vine.getVineThumbUrl
import it.tallarel.android.fenix2.user.NoRetweetsService
import it.tallarel.android.fenix2.user.UserBlockService
import it.tallarel.android.fenix2.videos.VideoActivity
import it.tallarel.android.fenix2.widget.ClickableTextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.user.UserProfileAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TweetsPeopleTest {
    private lateinit var server: StubServer
    private var alice = 0L
    private var bob = 0L

    @Before fun start() {
        server = StubServer.start()
        alice = server.addUser("alice", "Alice")
        bob = server.addUser("bob", "Bob")
        signIn(server, alice, "alice")
    }

    @After fun stop() = server.stop()

    /**
     * Polls for up to 10 seconds. Each round runs the main-looper tasks due at the looper's
     * current time and then sleeps 20 ms of real time. The looper clock is not advanced, so a task
     * delayed into the future stays queued unless the caller advances the clock itself.
     */
    private fun until(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * setClass points the given intent at c, so callers can pass a bare Intent carrying extras or
     * an intent taken from started().
     */
    private fun <T : android.app.Activity> open(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get()
    private fun detail(id: Long) = open(TweetDetailActivity::class.java, Intent().putExtra("id", id))
    /**
     * The last DialogFragment in the manager's list is the one the test opened most recently; it
     * throws if no dialog is showing.
     */
    private fun dialog(a: AppCompatActivity) = a.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
    /**
     * Unlike a visibility-aware walk, this collects the text of hidden views too.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test fun `tweet detail with its conversation and actions`() {
        val root = server.addTweet(bob, "root tweet")
        val t = server.addTweet(bob, "middle #tag", inReplyTo = root)
        server.addTweet(alice, "@bob a reply", inReplyTo = t)
        val a = detail(t)
        val replies = a.findViewById<ViewGroup>(R.id.repliesContainer)
        val ancestors = a.findViewById<ViewGroup>(R.id.inReplyToContainer)
        // One reply below and one ancestor above means the whole three-tweet chain has loaded.
        until("conversation") { replies.childCount == 1 && ancestors.childCount == 1 }
        assertTrue(texts(a.findViewById(R.id.detailView)).contains("middle #tag"))
        assertTrue(texts(ancestors).contains("root tweet"))
        assertTrue(texts(replies).contains("@bob a reply"))
        a.findViewById<View>(R.id.like).performClick()
        val retweet = a.findViewById<android.widget.ImageButton>(R.id.retweet)
        // A long press opens a chooser of accounts instead of retweeting at once; row 0 is then
        // tapped.
        retweet.performLongClick() // the chooser: retweet as the current account
        idle()
        list(dialog(a)).performItemClick(null, 0, 0)
        // Both actions are checked on the server. A non-null color filter on the retweet button is
        // the tint the test expects once the retweet is shown.
        until("like and retweet") { t in server.twitter.users[alice]!!.likes && server.twitter.tweets.values.any { it.retweetOf == t } && retweet.colorFilter != null }
        a.findViewById<View>(R.id.reply).performClick()
        assertEquals(ComposeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.quote).performClick()
        assertEquals(ComposeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The more-actions dialog must be a TweetActionsDialog; it is dismissed so that later
        // lookups do not find it.
        a.findViewById<View>(R.id.more).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog(a) is it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog)
        dialog(a).dismiss()
        val pane = a.findViewById<android.support.v4.widget.SlidingPaneLayout>(R.id.swipe_to_close_container)
        // openPane leaves the pane as a finished swipe would. Each poll advances the looper clock
        // by 50 ms and calls computeScroll, as drawn frames would, until the activity finishes.
        pane.openPane() // what a swipe ends in; the renderer's frames call computeScroll
        until("swiped away") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); pane.computeScroll(); a.isFinishing }
    }

    @Test fun `retweet and like counts open who retweeted and who liked`() {
        val carol = server.addUser("carol", "Carol")
        val t = server.addTweet(bob, "popular")
        // One retweet and two likes, so the retweeters list must hold 1 row and the likers list 2
        // rows.
        server.retweet(carol, t); server.like(carol, t); server.like(bob, t)
        val a = detail(t)
        val count = a.findViewById<TextView>(R.id.likeCount)
        // The like count shows once the tweet's counts have loaded.
        until("counts") { count.visibility == View.VISIBLE }
        a.findViewById<View>(R.id.retweetCount).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val retweeters = dialog(a).dialog!!.findViewById<RecyclerView>(R.id.list)
        until("retweeters") { retweeters.adapter!!.itemCount == 1 }
        dialog(a).dismiss()
        count.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val likers = dialog(a).dialog!!.findViewById<RecyclerView>(R.id.list)
        until("likers") { likers.adapter!!.itemCount == 2 }
    }

    @Test fun `user profile by screen name shows header and every tab`() {
        server.follow(bob, alice)
        // bob posts 100 old tweets, 3 more and 1 with a photo: 104 tweets in all. The first page
        // shows 100, and scrolling to the last row loads the other 4, giving 104.
        repeat(100) { server.addTweet(bob, "old $it") }
        repeat(3) { server.addTweet(bob, "bob tweet $it") }
        server.addTweet(bob, "with photo", photos = 1)
        server.addTweet(alice, "hey @bob")
        server.like(bob, server.addTweet(alice, "liked"))
        server.follow(alice, bob)
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        until("header") { a.findViewById<TextView>(R.id.username).text == "Bob" && a.findViewById<View>(R.id.isFollowingYou).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.unfollow), a.findViewById<TextView>(R.id.updateFriendship).text.toString())
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // Expected text per tab index. An empty string matches any text, so tab 0 only needs some
        // text and tab 1 is checked by row count instead. Tabs 2 and 3 show Alice, since she and
        // bob follow each other.
        val expect = listOf("", "", "Alice", "Alice", "liked", "hey @bob")
        val tweets = all((pager.adapter as UserProfileAdapter).get(0)!!, R.id.list).single() as RecyclerView
        until("first page") { tweets.adapter!!.itemCount == 100 && texts(tweets).contains("bob tweet 2") }
        tweets.scrollToPosition(99)
        until("next page") { tweets.adapter!!.itemCount == 104 }
        val pages = pager.adapter as UserProfileAdapter
        expect.forEachIndexed { i, text ->
            pager.currentItem = i
            // Tab 1 must hold exactly one row, bob's single photo tweet. Pages that are not
            // created yet come back null, which compares unequal to true and keeps the wait going.
            until("tab $i") { pages.get(i)?.let { if (i == 1) (all(it, R.id.list).single() as RecyclerView).adapter!!.itemCount == 1 else texts(it).any { text in it } } == true }
        }
    }

    /**
     * Idles for 1.5 seconds of wall time. Used before checking that something did not change,
     * where there is nothing to wait for.
     */
    private fun settle() { val end = System.currentTimeMillis() + 1500; until("a moment") { System.currentTimeMillis() > end } }

    @Test fun `an empty further page of followers keeps the followers shown`() {
        // 21 followers, one more than the first page of 20 the test expects.
        val fans = (1..21).map { server.addUser("fan$it") }.onEach { server.follow(it, bob) }
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        until("header") { a.findViewById<TextView>(R.id.username).text == "Bob" }
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 2
        val followers = (pager.adapter as UserProfileAdapter).get(2) as android.widget.ViewAnimator
        val list = all(followers, R.id.list).single() as RecyclerView
        until("first page") { list.adapter!!.itemCount == 20 }
        // Dropping the first fan leaves 20 followers, all already shown, so the page loaded by
        // scrolling comes back empty.
        synchronized(server.lock) { server.twitter.users[fans.first()]!!.friends.remove(bob) } // the next page is now empty
        list.scrollToPosition(19)
        settle()
        // Child 1 of the followers animator is the list; after the empty page it must still be
        // shown.
        assertEquals(1, followers.displayedChild)
    }

    @Test fun `a like after swiping through the tabs reaches the tweets page`() {
        server.addTweet(bob, "like me")
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        until("header") { a.findViewById<TextView>(R.id.username).text == "Bob" }
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // Moves one page at a time and idles after each step, so the pager creates and drops pages
        // in the order real swipes would.
        listOf(1, 2, 1, 0).forEach { pager.setCurrentItem(it, false); idle() } // a page at a time, as swipes go
        val rows = (all((pager.adapter as UserProfileAdapter).get(0)!!, R.id.list).single() as RecyclerView).adapter as ColumnAdapter
        until("tweets") { rows.itemCount == 1 }
        // The like is sent through the activity; the row object held by the tweets page must
        // itself turn liked.
        a.toggleLike(rows.get(0)!!)
        until("liked on the page") { rows.get(0)!!.isFavoritedByMe }
    }

    @Test fun `a follow that the service refuses leaves the follow button as it was`() {
        // bob blocks alice, so the server refuses her follow request.
        server.block(bob, alice)
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        val follow = a.findViewById<TextView>(R.id.updateFriendship)
        until("profile") { a.findViewById<TextView>(R.id.username).text == "Bob" && follow.text == a.getString(R.string.follow) }
        follow.performClick()
        settle()
        // After the refusal the button must still offer to follow.
        assertEquals(a.getString(R.string.follow), follow.text.toString())
    }

    /**
     * Opens the profile editor from the menu; running the looper commits its fragment before the
     * dialog is read.
     */
    private fun editor(p: AppCompatActivity): android.support.v7.app.AlertDialog {
        shadowOf(p).clickMenuItem(R.id.action_edit_profile)
        idle()
        return dialog(p).dialog as android.support.v7.app.AlertDialog
    }
    /**
     * Sets the name, presses the confirm button and runs the posted work.
     */
    private fun save(d: android.support.v7.app.AlertDialog, name: String) {
        d.findViewById<TextView>(R.id.name)!!.text = name
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun `the profile editor stays open on a blank name`() {
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val d = editor(p)
        d.findViewById<TextView>(R.id.location)!!.text = "Rome"
        // A name made only of whitespace counts as blank: the dialog stays open and a toast
        // explains why.
        save(d, " ")
        assertTrue(d.isShowing)
        assertEquals(p.getString(R.string.name_cannot_be_blank), ShadowToast.getTextOfLatestToast())
        // The location typed before the refused save is still in the dialog, so the second save
        // sends both fields.
        save(d, "Alice B")
        until("profile updated") { server.twitter.users[alice]!!.name == "Alice B" }
        assertEquals("Rome", server.twitter.users[alice]!!.location)
    }

    @Test fun `a profile edit saved on leaving the screen still updates and shows no failure`() {
        val c = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val p = c.get()
        save(editor(p), "Alice C")
        // The screen is torn down right after the save. The update must still reach the account
        // store, and no failure toast may appear.
        c.pause().stop().destroy()
        until("profile updated") { FenixApp.database.accountStore[alice]?.name == "Alice C" }
        settle()
        // Passes when no toast was shown at all, as well as when a different toast was.
        assertTrue(ShadowToast.getTextOfLatestToast() != p.getString(R.string.cannot_update_profile))
    }

    @Test fun `blocked users and media pages load when attached again`() {
        server.addTweet(bob, "with photo", photos = 1)
        server.block(alice, server.addUser("carol", "Carol"))
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        val client = FenixApp.api.twitterClient()
        val blocked = BlockedUsersView(a, FenixApp.settings.currentAccount)
        val media = UserMediaView(a, User.from(client.getUser("bob")))
        // Each view is added, removed and added again, the way a pager page is detached and
        // reattached.
        listOf(blocked, media).forEach { content.addView(it); content.removeView(it); content.addView(it) } // as a page detached and attached again
        // The blocked users are written to the store only after the reattach, so the view must
        // still be observing the store.
        FenixApp.database.userStore.setBlockedUsers(alice, client.getBlockedUsers())
        until("blocked user") { texts(blocked).contains("Carol") }
        val grid = all(media, R.id.list).single() as RecyclerView
        // bob's one photo tweet gives one cell in the media grid.
        until("media") { grid.adapter!!.itemCount == 1 }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Takes the next started activity from the shadow and removes it from the queue; it is null
     * when nothing was started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    private fun list(d: DialogFragment) = d.dialog!!.findViewById<ListView>(R.id.list)
    /**
     * The DisplayEntitySpan spans laid over the detail view's text; the cast assumes the text is
     * Spanned.
     */
    private fun spans(a: android.app.Activity) = a.findViewById<View>(R.id.detailView).findViewById<TextView>(R.id.text).text
        .let { (it as Spanned).getSpans(0, it.length, DisplayEntitySpan::class.java) }
    /**
     * Waits until some text in the content view contains the string as a substring.
     */
    private fun shown(a: android.app.Activity, text: String) = until(text) { texts(a.findViewById(android.R.id.content)).any { text in it } }

    @Test fun `a link to a page on the stand-in shows its preview, cached`() {
        // The server serves this page with a title and an image meta tag, which the preview is
        // built from.
        server.addPage("https://example.com/story", "<html><head><title>A story</title><meta property=\"og:image\" content=\"https://example.com/lead.png\"></head><body><p>Words</p></body></html>")
        FenixApp.settings.showWebPreviews = true
        val a = detail(server.addTweet(bob, "read https://example.com/story"))
        val preview = a.findViewById<View>(R.id.detailView).findViewById<View>(R.id.webPreview)
        until("preview") { texts(preview).contains("A story") }
        assertEquals(View.VISIBLE, preview.visibility)
        // The preview is stored in the database under the link, with its domain taken from the
        // link.
        assertEquals("example.com", FenixApp.database.webPreviews["https://example.com/story"]!!.domain)
    }

    @Test fun `more actions - share, copy, translate, web, mute, spam, delete`() {
        val t = server.addTweet(bob, "spam me")
        val a = detail(t)
        shown(a, "spam me")
        // Opens the more-actions dialog, taps row pos and runs the posted work. Row positions
        // depend on the tweet: for alice's own tweet, row 5 deletes instead of muting.
        fun act(a: AppCompatActivity, pos: Int) { a.findViewById<View>(R.id.more).performClick(); idle(); list(dialog(a)).performItemClick(null, pos, 0); idle() }
        // Row 0 shares through a chooser whose wrapped intent carries the tweet text.
        act(a, 0); assertEquals("spam me", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Row 1 shares the tweet's link, which ends in the author's screen name and the tweet id.
        act(a, 1); assertTrue(started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/bob/status/$t"))
        act(a, 2); assertTrue((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.contains("spam me"))
        act(a, 3); assertEquals("translate.google.com", started().data!!.host)
        act(a, 4); assertEquals("https://twitter.com/bob/status/$t", started().dataString)
        // Row 5 on bob's tweet adds a user filter for bob.
        act(a, 5); assertTrue(FenixApp.database.filters.getFiltersImmediate().any { it is Filter.User && it.userId == bob })
        // Row 6 reports spam, which the server records as alice blocking bob.
        act(a, 6); until("spam report") { bob in server.twitter.users[alice]!!.blocks }
        val mine = server.addTweet(alice, "mine")
        val home = FenixApp.database.columnStore.getImmediate(alice)!!.first()
        // The tweet is also stored in alice's first column, so the delete can be checked in the
        // local store as well.
        FenixApp.database.tweetStore.add(home.id, alice, status(mine, "mine", alice))
        val b = detail(mine)
        shown(b, "mine")
        act(b, 5)
        // Deleting removes the tweet from the server and from the stored column.
        until("deleted") { mine !in server.twitter.tweets && FenixApp.database.tweetStore.getImmediate(home).none { it.id == mine } }
    }

    @Test fun `taps on link, mention, hashtag, source and in reply to`() {
        val carol = server.addUser("carol", "Carol")
        val t = server.addTweet(bob, "hi @carol #tag https://example.com/x")
        val a = detail(t)
        shown(a, "hi @carol")
        // Picks a span by the class name of its entity, such as Url, UserMention or Hashtag.
        fun span(type: String) = spans(a).first { it.entity.javaClass.simpleName.startsWith(type) }
        span("Url").onClick(null)
        assertEquals("https://example.com/x", started().dataString)
        FenixApp.settings.useChromeCustomTabs = true
        // With custom tabs on, the same link opens with the custom tabs session extra set.
        span("Url").onClick(null)
        assertTrue(started().hasExtra("android.support.customtabs.extra.SESSION"))
        span("UserMention").onClick(null)
        assertEquals("carol", started().getStringExtra("userScreenName"))
        span("Hashtag").onClick(null)
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
        // Calls the long-click handler with the hashtag entity directly, which opens the entity
        // actions dialog.
        a.findViewById<View>(R.id.detailView).findViewById<ClickableTextView>(R.id.text).entityLongClick!!(span("Hashtag").entity)
        idle()
        assertTrue(dialog(a) is EntityActionsDialog)
        dialog(a).dismiss()
        a.findViewById<View>(R.id.source).performClick()
        idle()
        assertTrue(dialog(a) is TweetSourceActionsDialog)
        // Row 1 of the source dialog mutes the client, which stores a Client filter.
        list(dialog(a)).performItemClick(null, 1, 0)
        assertTrue(FenixApp.database.filters.getFiltersImmediate().any { it is Filter.Client })
        // a reply that names two users: its "in reply to" lists them
        server.twitter.post(server.twitter.user(server.addUser("dave")), "agreed", t, emptyList(), auto = true)
        val p = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "dave"))
        val pager = p.findViewById<ViewPager>(R.id.viewPager)
        until("reply row") { pager.findViewById<View>(R.id.inReplyTo)?.visibility == View.VISIBLE }
        pager.findViewById<View>(R.id.inReplyTo).performClick()
        idle()
        val users = list(dialog(p))
        until("conversation users") { users.adapter?.count == 2 }
    }

    @Test fun `images full screen, their sheet, share and save`() {
        val t = server.addTweet(bob, "two photos", photos = 2)
        val a = detail(t)
        val images = a.findViewById<ViewGroup>(R.id.images)
        until("images") { images.visibility == View.VISIBLE }
        // A tap on the second image opens the image viewer for the whole tweet.
        images.getChildAt(1).performClick()
        val i = open(ImageActivity::class.java, started())
        assertEquals(2, i.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("two photos", i.findViewById<TextView>(R.id.text).text.toString())
        i.findViewById<View>(R.id.like).performClick()
        until("like") { t in server.twitter.users[alice]!!.likes }
        i.findViewById<View>(R.id.share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        // Saving needs the storage permission before it queues a download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(i).clickMenuItem(R.id.action_save_image)
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        shadowOf(i).clickMenuItem(R.id.action_share_image)
        // Peeks instead of taking the intent, since sharing the image may start it after some
        // work.
        until("image shared") { shadowOf(app).peekNextStartedActivity()?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action == Intent.ACTION_SEND }
        val entity = MediaEntity.Image("https://pbs.twimg.com/media/1.png", "https://pbs.twimg.com/media/1.png")
        val s = open(SingleImageActivity::class.java, Intent().putExtra("entity", entity))
        shadowOf(s).clickMenuItem(R.id.action_save_image)
        // The same DownloadManager shadow counts both saves, giving 2.
        assertEquals(2, dm.requestCount)
    }

    @Test fun `video plays, link thumbnails come from the parsers and stand-ins`() {
        val a = detail(server.addTweet(bob, "a gif", gif = true))
        val video = a.findViewById<ViewGroup>(R.id.video)
        until("video") { video.visibility == View.VISIBLE }
        video.performClick()
        // The video activity is built from the intent started by the tap.
        val v = Robolectric.buildActivity(VideoActivity::class.java, started()).setup().get()
        val player = v.findViewById<com.google.android.exoplayer2.ui.SimpleExoPlayerView>(R.id.video).player!!
        // The player must have been told to play and be ready.
        assertTrue(player.playWhenReady && player.playbackState == com.google.android.exoplayer2.ExoPlayer.STATE_READY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(v).clickMenuItem(R.id.action_save_video)
        assertEquals(1, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        val links = listOf("https://www.youtube.com/watch?v=abc", "https://www.instagram.com/p/xyz/", "https://www.flickr.com/photos/me/123", "https://vine.co/v/vvv")
        // A status whose text and URL entities hold the four links; display text and indices are
        // placeholders that extraction does not check here.
        val found = extractMediaEntities(status(1, links.joinToString(" "), entities = """{"urls":[${links.joinToString(",") { """{"url":"$it","expanded_url":"$it","display_url":"x","indices":[0,1]}""" }}]}"""))
        // Two thumbnails come straight from the link; the last two are custom-scheme keys that the
        // two resolver functions turn into image URLs.
        assertEquals(listOf("http://img.youtube.com/vi/abc/hqdefault.jpg", "https://www.instagram.com/p/xyz/media/?size=l", "flickr://123", "vine://vvv"), found.map { it.thumbUrl })
        assertEquals("https://live.staticflickr.com/65535/123_stub_b.jpg", getFlickrUrl("flickr://123"))
        assertEquals("https://v.cdn.vine.co/r/thumbs/vvv.jpg", getVineThumbUrl("vine://vvv"))
    }

    @Test fun `act on a user - follow, mute, block, retweets off, favourite, lists, tweet at, message`() {
        val list = server.addList(alice, "Friends")
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        val follow = a.findViewById<TextView>(R.id.updateFriendship)
        until("profile") { a.findViewById<TextView>(R.id.username).text == "Bob" && follow.text == a.getString(R.string.follow) }
        follow.performClick()
        // The button must turn to unfollow, and the server must record the friendship.
        until("followed") { bob in server.twitter.users[alice]!!.friends && follow.text == a.getString(R.string.unfollow) }
        follow.performClick()
        until("unfollowed") { bob !in server.twitter.users[alice]!!.friends }
        // Muting from the menu stores a user filter locally, with no server call.
        shadowOf(a).clickMenuItem(R.id.action_mute)
        assertNotNull(FenixApp.database.filters.getFiltersImmediate().firstOrNull { it is Filter.User && it.userId == bob })
        server.follow(alice, bob); server.addTweet(bob, "muted")
        val db = FenixApp.database
        val home = db.columnStore.getImmediate(alice)!!.first()
        // After bob is muted his new tweet must not reach the home column.
        ColumnUpdater.create(home, FenixApp.api.twitterClient(), db.tweetStore, db.userStore, db.filters).update()
        assertTrue(db.tweetStore.getImmediate(home).isEmpty())
        shadowOf(a).clickMenuItem(R.id.action_favorite_user)
        assertTrue(FenixApp.database.favoriteUsers.isFavorited(alice, bob))
        // A menu action starts an IntentService, and Robolectric only records the intent. The
        // helper checks which service was targeted and runs it itself with startCommand.
        fun runService(c: Class<out android.app.IntentService>) {
            val i = shadowOf(app).nextStartedService
            assertEquals(c.name, i.component!!.className)
            Robolectric.buildIntentService(c, i).create().startCommand(0, 1)
        }
        shadowOf(a).clickMenuItem(R.id.action_disable_retweets)
        runService(NoRetweetsService::class.java)
        until("retweets off") { bob in server.twitter.users[alice]!!.noRetweets }
        // A stored tweet by bob, so the block can be seen to clear him from the column.
        db.tweetStore.add(home.id, alice, status(server.addTweet(bob, "stored"), "stored", bob))
        shadowOf(a).clickMenuItem(R.id.action_block)
        runService(UserBlockService::class.java)
        until("blocked") { bob in server.twitter.users[alice]!!.blocks && FenixApp.database.tweetStore.getImmediate(home).isEmpty() }
        // The same menu item toggles, so a second tap unblocks.
        shadowOf(a).clickMenuItem(R.id.action_block)
        runService(UserBlockService::class.java)
        until("unblocked") { bob !in server.twitter.users[alice]!!.blocks }
        shadowOf(a).clickMenuItem(R.id.action_manage_lists)
        idle()
        val d = dialog(a)
        val rows = list(d)
        until("lists") { rows.adapter?.count == 1 }
        // The row's view is built and clicked to tick the list, and the confirm button then adds
        // bob to it.
        rows.adapter.getView(0, null, rows).performClick()
        (d.dialog as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        until("added to list") { FenixApp.api.twitterClient().getListMembers(list).any { it.id == bob } }
        shadowOf(a).clickMenuItem(R.id.action_tweet)
        assertEquals(ComposeActivity::class.java.name, started().component!!.className)
        shadowOf(a).clickMenuItem(R.id.action_message)
        assertEquals(ConversationDetailActivity::class.java.name, started().component!!.className)
    }

    @Test fun `own profile cards, details pages and profile editing`() {
        server.follow(bob, alice)
        server.addTweet(alice, "my tweet"); server.addTweet(alice, "another")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        shown(p, "All my tweets")
        val cards = p.findViewById<ViewGroup>(R.id.content)
        (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.action) }.first { it.text == "All followers" }.performClick()
        val d = open(ProfileDetailsActivity::class.java, started())
        val pager = d.findViewById<ViewPager>(R.id.viewPager)
        // That card opens the details screen on page 3.
        assertEquals(3, pager.currentItem)
        until("followers page") { texts(pager).contains("Bob") }
        shadowOf(p).clickMenuItem(R.id.action_edit_profile)
        idle()
        val editor = dialog(p) as ProfileEditorDialog
        val root = editor.dialog!!
        root.findViewById<TextView>(R.id.name).text = "Alice A"
        root.findViewById<TextView>(R.id.location).text = "Rome"
        root.findViewById<TextView>(R.id.website).text = "https://example.com"
        root.findViewById<TextView>(R.id.description).text = "Hello"
        // Results for request codes 0 and 1 hand the editor a new avatar and a new banner.
        editor.onActivityResult(0, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("https://pbs.twimg.com/new/avatar.png")))
        editor.onActivityResult(1, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("https://pbs.twimg.com/new/banner.png")))
        (root as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val me = server.twitter.users[alice]!!
        until("profile updated") { me.name == "Alice A" && FenixApp.database.accountStore[alice]?.location == "Rome" }
        assertEquals(listOf("Rome", "https://example.com", "Hello"), listOf(me.location, me.url, me.description))
        // The server stores a non-zero avatar and banner once both uploads arrive.
        assertTrue(me.avatar != 0L && me.banner != 0L)
    }

    /**
     * Collects v itself and every descendant with the id, in depth-first order.
     */
    private fun all(v: View, id: Int): List<View> = (if (v.id == id) listOf(v) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), id) } else emptyList()

    @Test fun `peek at an image, a video and an avatar, release on an action`() {
        val t = server.addTweet(bob, "peek", photos = 1)
        server.addTweet(bob, "gif", gif = true)
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        val root = a.window.decorView as ViewGroup
        fun visible(id: Int) = all(pager, id).first { it.visibility == View.VISIBLE }
        until("rows") { all(pager, R.id.images).any { it.visibility == View.VISIBLE } && all(pager, R.id.video).any { it.visibility == View.VISIBLE } }
        // Sends one touch event to the pager at (x, y), then runs the posted work. A peek overlay
        // follows the touch that opened it.
        fun touch(action: Int, x: Float = 0f, y: Float = 0f) { pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); idle() }
        fun release(action: Int) {
            (visible(R.id.images) as ViewGroup).getChildAt(0).performLongClick()
            val peek = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ImagePeekView>().single()
            val b = peek.findViewById<PeekActionView>(action).bounds
            // The action's bounds stay empty until the overlay has laid out.
            until("peek actions") { !b.isEmpty }
            // Moving over the action's center and lifting there releases the peek on that action.
            touch(MotionEvent.ACTION_MOVE, b.exactCenterX(), b.exactCenterY())
            touch(MotionEvent.ACTION_UP, b.exactCenterX(), b.exactCenterY())
        }
        release(R.id.like)
        until("liked") { t in server.twitter.users[alice]!!.likes }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        release(R.id.download)
        assertEquals(1, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        release(R.id.open)
        assertEquals(ImageActivity::class.java.name, started().component!!.className)
        visible(R.id.video).performLongClick()
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is VideoPeekView })
        touch(MotionEvent.ACTION_UP)
        visible(R.id.profileImage).performLongClick()
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is UserProfilePeekView })
        touch(MotionEvent.ACTION_UP)
        // Lifting the finger removes the avatar peek.
        assertFalse((0 until root.childCount).any { root.getChildAt(it) is UserProfilePeekView })
    }

    /** Runs [block] with an uncaught error on the main thread failing the test, as it ends the app on a device. */
    private fun noCrash(block: () -> Unit) {
        // The handler is swapped on the test thread, which is also the main looper thread here,
        // and restored in finally even when the block fails.
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        // Rethrowing from the handler makes a crash on the main thread fail the test.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> throw e }
        try { block() } finally { main.uncaughtExceptionHandler = before }
    }

    @Test fun `a link the article parser cannot find hides the preview`() {
        FenixApp.settings.showWebPreviews = true
        val a = detail(server.addTweet(bob, "read https://example.com/missing"))
        val preview = a.findViewById<View>(R.id.detailView).findViewById<View>(R.id.webPreview)
        // With no article found for the link, the preview view goes GONE.
        until("preview hidden") { preview.visibility == View.GONE }
    }

    @Test fun `turning the screen while the conversation's users load`() = noCrash {
        val t = server.addTweet(bob, "hi @alice")
        server.twitter.post(server.twitter.user(server.addUser("dave")), "agreed", t, emptyList(), auto = true)
        val c = Robolectric.buildActivity(UserProfileActivity::class.java, Intent(app, UserProfileActivity::class.java).putExtra("userScreenName", "dave")).setup()
        val pager = c.get().findViewById<ViewPager>(R.id.viewPager)
        until("reply row") { pager.findViewById<View>(R.id.inReplyTo)?.visibility == View.VISIBLE }
        pager.findViewById<View>(R.id.inReplyTo).performClick()
        // Commits the dialog fragment before the recreate, so the new activity restores it.
        c.get().supportFragmentManager.executePendingTransactions()
        // The activity is recreated while the conversation's users are still loading.
        c.recreate()
        val users = list(dialog(c.get()))
        until("conversation users") { users.adapter?.count == 2 }
        // Gives late results time to arrive, then runs them; noCrash fails the test if delivering
        // them throws.
        Thread.sleep(500)
        idle()
    }

    @Test fun `peek at the avatar of a user the server no longer finds`() = noCrash {
        server.addTweet(bob, "peek")
        val a = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        until("rows") { all(pager, R.id.profileImage).any { it.visibility == View.VISIBLE } }
        // bob is removed under the server lock, so the lookup for the peeked avatar fails.
        synchronized(server.lock) { server.twitter.users.remove(bob) }
        all(pager, R.id.profileImage).first { it.visibility == View.VISIBLE }.performLongClick()
        val root = a.window.decorView as ViewGroup
        // The peek opens even though the user can no longer be found.
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is UserProfilePeekView })
        Thread.sleep(500)
        idle()
    }

    @Test fun `in a padded parent the detail view and a reply row keep timestamp, liked mark and source inside`() {
        val t = server.addTweet(bob, "padded")
        server.like(alice, server.addTweet(bob, "a liked reply", inReplyTo = t))
        val a = detail(t)
        val replies = a.findViewById<ViewGroup>(R.id.repliesContainer)
        until("reply") { replies.childCount == 1 }
        // 48 pixels of side padding on the content.
        a.findViewById<View>(R.id.conversationContent).setPadding(48, 0, 48, 0)
        idle()
        val view = a.findViewById<ViewGroup>(R.id.detailView)
        val row = replies.getChildAt(0) as ViewGroup
        for ((parent, id) in listOf(view to R.id.timestamp, view to R.id.source, row to R.id.timestamp, row to R.id.likedByMe))
            // Each view's right edge must stay within the parent's width minus its right padding.
            assertTrue(parent.findViewById<View>(id).right <= parent.width - parent.paddingRight)
    }

    @Test fun `a compact reply row with a video and no images keeps its text left of the video`() {
        FenixApp.settings.tweetLayout = TweetLayoutSetting.COMPACT
        val t = server.addTweet(bob, "root")
        server.addTweet(bob, "a reply with a gif", inReplyTo = t, gif = true)
        val replies = detail(t).findViewById<ViewGroup>(R.id.repliesContainer)
        until("reply") { replies.childCount == 1 }
        idle()
        val row = replies.getChildAt(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.video).visibility)
        // The text must end at or left of the video's left edge.
        assertTrue(row.findViewById<View>(R.id.text).right <= row.findViewById<View>(R.id.video).left)
    }

    @Test fun `swiping between two tweets' images shows each tweet's like`() {
        server.like(alice, server.addTweet(bob, "liked photo", photos = 1))
        // Three images in all: one from the liked tweet and two from the other. The grid shows the
        // newer tweet's two images first.
        server.addTweet(bob, "other photo", photos = 2)
        val p = open(UserProfileActivity::class.java, Intent().putExtra("userScreenName", "bob"))
        val pager = p.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 1
        val grid = { (pager.adapter as UserProfileAdapter).get(1)?.let { all(it, R.id.list).single() as RecyclerView } }
        until("media") { grid()?.childCount == 3 }
        grid()!!.getChildAt(0).performClick()
        val i = open(ImageActivity::class.java, started())
        val images = i.findViewById<ViewPager>(R.id.viewPager)
        val like = i.findViewById<android.widget.ImageButton>(R.id.like)
        // Image 0 belongs to "other photo", which is not liked, so the like button has no tint.
        assertEquals("other photo", i.findViewById<TextView>(R.id.text).text.toString())
        assertNull(like.colorFilter)
        // Image 2 belongs to the liked tweet, so its like shows.
        images.currentItem = 2
        assertEquals("liked photo", i.findViewById<TextView>(R.id.text).text.toString())
        assertNotNull(like.colorFilter)
        images.currentItem = 0
        assertNull(like.colorFilter)
        // Liked on its first image, the tweet shows liked on its second one too.
        like.performClick()
        until("liked") { like.colorFilter != null }
        images.currentItem = 1
        assertEquals("other photo", i.findViewById<TextView>(R.id.text).text.toString())
        assertNotNull(like.colorFilter)
    }

    @Test fun `a single image that fails to load still starts the enter transition`() {
        val missing = MediaEntity.Image("https://example.com/missing.png", "https://example.com/missing.png")
        val s = open(SingleImageActivity::class.java, Intent().putExtra("entity", missing))
        // Reflection reads the private flag that tells whether the enter transition is still
        // postponed.
        val state = android.app.Activity::class.java.getDeclaredField("mActivityTransitionState").apply { isAccessible = true }.get(s)
        val postponed = state.javaClass.getDeclaredField("mIsEnterPostponed").apply { isAccessible = true }
        assertTrue(postponed.getBoolean(state))
        // The transition must start even though the image never loads.
        until("transition started") { !postponed.getBoolean(state) }
    }

    @Test fun `a tap on a link in the text opens it, also after a cancelled long press on it`() {
        val a = detail(server.addTweet(bob, "see https://example.com/x"))
        shown(a, "see ")
        val text = a.findViewById<View>(R.id.detailView).findViewById<ClickableTextView>(R.id.text)
        val spanned = text.text as Spanned
        // The character offset midway through the link's span.
        val at = spans(a).single().let { (spanned.getSpanStart(it) + spanned.getSpanEnd(it)) / 2 }
        val line = text.layout.getLineForOffset(at)
        // The tap point: x from the layout's position for that offset, y from the middle of its
        // line, both shifted by the text view's padding.
        val x = text.totalPaddingLeft + text.layout.getPrimaryHorizontal(at)
        val y = text.totalPaddingTop + (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f
        fun touch(action: Int) = text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
        assertEquals("https://example.com/x", shadowOf(app).nextStartedActivity?.dataString)
        // A long press opens a dialog and the touch is then cancelled. The dialog is dismissed,
        // and the following tap must still open the link.
        touch(MotionEvent.ACTION_DOWN); text.performLongClick(); touch(MotionEvent.ACTION_CANCEL)
        idle()
        dialog(a).dismiss()
        touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
        assertEquals("https://example.com/x", shadowOf(app).nextStartedActivity?.dataString)
    }
}
