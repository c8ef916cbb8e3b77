/*
 * Runs the app's TwitterClient against a fresh StubServer for each test under Robolectric. Each
 * test seeds users, tweets or follows through the server, calls the client, and checks what comes
 * back. start builds the server, two users and alice's client before every test, and stop shuts
 * the server down after it, so no state carries from one test to the next.
 */
package it.tallarel.android.fenix2.api.twitter

import android.app.Application
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer
import twitter4j.MessageData
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.UserStreamAdapter
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's Twitter and marker clients against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StubServerClientsTest {
    private lateinit var server: StubServer
    /**
     * Holds 0 until start stores the id that addUser returns.
     */
    private var alice = 0L
    private var bob = 0L
    private lateinit var client: TwitterClient

    @Before fun start() {
        server = StubServer.start()
        alice = server.addUser("alice", "Alice")
        bob = server.addUser("bob", "Bob")
        client = clientOf(alice, "alice")
    }

    @After fun stop() = server.stop()

    /**
     * Both name fields take the same handle, and the token and secret are whatever the server
     * issued for that user id. The consumer key pair is a fixed string pair that no test varies.
     */
    private fun clientOf(id: Long, name: String) = TwitterClient(
        Account(id, name, name, "", null, server.accessToken(id), server.accessTokenSecret(id), false, Date(), null, null, null),
        TwitterConsumerKey("any key", "any secret"))

    /**
     * Results come newest first, so alice's own post comes before all five of bob's, which alice
     * sees because she follows him.
     */
    @Test fun `posts and reads the home timeline with paging`() {
        server.follow(alice, bob)
        val bobs = (1..5).map { server.addTweet(bob, "tweet $it") }
        val mine = client.updateStatus(StatusUpdate("hello from alice")).id
        val first = client.getHomeTimeline(count = 3)
        assertEquals(listOf(mine, bobs[4], bobs[3]), first.map { it.id })
        // With maxId set to bobs[3], the last id of the first page, the next page starts at
        // bobs[2], so no tweet is repeated across pages.
        assertEquals(listOf(bobs[2], bobs[1], bobs[0]), client.getHomeTimeline(count = 3, maxId = first.last().id).map { it.id })
        // Only alice's post is newer than bobs[4], so sinceId yields just that one.
        assertEquals(listOf(mine), client.getHomeTimeline(sinceId = bobs[4]).map { it.id })
    }

    @Test fun `likes and unlikes`() {
        val id = server.addTweet(bob, "like me")
        // The returned status itself reports the new like state, with no second fetch.
        assertTrue(client.like(id).isFavoritedByMe)
        assertEquals(listOf(id), client.getLikes().map { it.id })
        assertFalse(client.undoLike(id).isFavoritedByMe)
        assertTrue(client.getLikes().isEmpty())
    }

    @Test fun follows() {
        client.updateFriendship(bob, true)
        assertEquals(listOf(bob), client.getFriendsIds().iDs.toList())
        assertTrue(client.getFriendship("bob").isSourceFollowingTarget)
        client.updateFriendship(bob, false)
        assertTrue(client.getFriendsIds().iDs.isEmpty())
    }

    @Test fun `sends a direct message`() {
        // One message is checked from both sides: alice's sent list and, through a second client,
        // bob's received list.
        assertEquals(bob, client.sendMessage(MessageData(bob, "hi bob")).recipientId)
        assertEquals(listOf("hi bob"), client.getSentMessages().map { it.text })
        assertEquals(listOf("hi bob"), clientOf(bob, "bob").getMessages().map { it.text })
    }

    @Test fun `user stream delivers a new mention`() {
        // The listener runs on the stream's own thread, so events cross to the test thread through
        // this blocking queue.
        val events = LinkedBlockingQueue<String>()
        val stream = client.stream()
        stream.addListener(object : UserStreamAdapter() {
            // The friend list arrives first on a new user stream, so it is taken as the sign that
            // the stream is connected.
            override fun onFriendList(friendIds: LongArray) { events.add("connected") }
            override fun onStatus(status: Status) { events.add("@${status.user.screenName}: ${status.text}") }
        })
        stream.user()
        try {
            // poll returns null after 20 seconds with no event, which fails the assertion instead
            // of hanging the test.
            assertEquals("connected", events.poll(20, TimeUnit.SECONDS))
            // The mention is posted only after the connection event, so it must arrive live over
            // the stream.
            server.addTweet(bob, "hey @alice")
            assertEquals("@bob: hey @alice", events.poll(20, TimeUnit.SECONDS))
        } finally {
            // The stream is shut down even when an assertion fails, so its thread does not outlive
            // the server.
            stream.shutdown()
        }
    }

    @Test fun `TweetMarker stores and reads a position`() {
        val column = Column(accountId = alice, type = Column.Type.TIMELINE, lastReadId = 42L, lastMarkedId = null)
        // Nothing has been stored yet, so the read gives null.
        assertNull(client.tweetMarker.getLastRead(column))
        assertTrue(client.tweetMarker.setLastRead(listOf(column)))
        assertEquals(42L, client.tweetMarker.getLastRead(column)?.id)
    }

    @Test fun `TweetMarker sends no position for a column that has none`() {
        // A column whose lastReadId is null has nothing to send, and setLastRead reports that with
        // false.
        assertFalse(client.tweetMarker.setLastRead(listOf(Column(accountId = alice, type = Column.Type.MENTIONS, lastReadId = null, lastMarkedId = null))))
    }
}
