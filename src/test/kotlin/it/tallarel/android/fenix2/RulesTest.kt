/*
 * Checks the pure rules behind timelines and compose, mostly against statuses built from JSON
 * entity fragments. Filter matchers are tried one kind at a time and then combined through
 * FilterMatcher.filter. Display and media entities are extracted from one status and passed
 * through their text codecs. Paging bounds, tweet storm splitting and styled direct-message text
 * are each checked on worked inputs, with exact expected strings.
 */
package it.tallarel.android.fenix2

import it.tallarel.android.fenix2.api.twitter.paging
import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.compose.TweetStorm
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.messages.buildStyledText
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun `filter matchers hide keywords, links, hashtags, users as author, mention or retweeter, and clients`() {
        // Keyword matching ignores case and looks for substrings: "spoil" hits "SPOILERS". It also
        // hits the display_url "spoil.er/x" of a link whose visible text is only "look".
        val keywords = FilterMatcher.Keywords(Filter.Keyword(keyword = "spoil"))
        assertTrue(keywords.matches(status(1, "No SPOILERS please")))
        assertTrue(keywords.matches(status(2, "look", entities = """{"urls":[{"url":"https://t.co/a","display_url":"spoil.er/x","expanded_url":"https://spoil.er/x","indices":[0,4]}]}""")))
        assertFalse(keywords.matches(status(3, "plain")))

        // The filter "Volcano" matches the entity text "volcano", so hashtags are compared without
        // case.
        val hashtags = FilterMatcher.Hashtags(Filter.Hashtag(hashtag = "Volcano"))
        assertTrue(hashtags.matches(status(4, "#volcano", entities = """{"hashtags":[{"text":"volcano","indices":[0,8]}]}""")))

        // A user filter matches id 9 in three places: as the author, as a mention entity and as
        // the user of a retweeted_status. Status 8 has none of these.
        val users = FilterMatcher.Users(Filter.User(userId = 9, userScreenName = "nine"))
        assertTrue(users.matches(status(5, "by nine", userId = 9)))
        assertTrue(users.matches(status(6, "@nine hi", entities = """{"user_mentions":[{"id":9,"screen_name":"nine","name":"Nine","indices":[0,5]}]}""")))
        assertTrue(users.matches(status(7, "RT", extra = ""","retweeted_status":{"id":70,"text":"orig","user":{"id":9,"screen_name":"nine"},"created_at":"Mon Dec 14 10:00:00 +0000 2026"}""")))
        assertFalse(users.matches(status(8, "someone else")))

        // Client names must match whole, ignoring case: "spamapp" matches "SpamApp", but "SpamApp
        // Pro" does not.
        val clients = FilterMatcher.Clients(Filter.Client(client = "SpamApp"))
        assertTrue(clients.matches(status(10, "x", source = "spamapp")))
        assertFalse(clients.matches(status(11, "x", source = "SpamApp Pro")))

        // A status is dropped if any matcher matches it, so status 1 goes and only 12 stays. An
        // empty matcher list keeps everything, which makes kept plus 13 two items.
        val kept = FilterMatcher.filter(listOf(status(1, "spoilers"), status(12, "fine")), listOf(keywords, users))
        assertEquals(listOf(12L), kept.map { it.id })
        assertEquals(2, FilterMatcher.filter(kept + status(13, "also"), emptyList()).size)
    }

    @Test
    fun `display and media entities are read from a status and round-trip through their text codecs`() {
        val tweet = status(1, "#tag @bob https://t.co/x https://t.co/y", entities = """{
            "hashtags":[{"text":"tag","indices":[0,4]}],
            "user_mentions":[{"id":5,"screen_name":"bob","name":"Bob","indices":[5,9]}],
            "urls":[{"url":"https://t.co/x","display_url":"example.com","expanded_url":"https://example.com","indices":[10,24]},
                    {"url":"https://t.co/y","display_url":"youtu.be/abc","expanded_url":"https://youtu.be/abc","indices":[25,39]}],
            "media":[{"id":3,"type":"photo","url":"https://t.co/m","media_url":"http://pbs.twimg.com/m.jpg","media_url_https":"https://pbs.twimg.com/m.jpg","display_url":"pic","expanded_url":"https://twitter.com/p","indices":[40,41],"sizes":{"large":{"w":1200,"h":900,"resize":"fit"}}}]}""")
        // Only the first four entities are compared, in text order. Their start indices, 0 and 5,
        // come straight from the JSON indices.
        val display = extractDisplayEntities(tweet)
        assertEquals(listOf(HashtagEntity::class, UserMentionEntity::class, UrlEntity::class, UrlEntity::class),
                display.take(4).map { it::class })
        val written = writeDisplayEntities(display)
        // The round trip is checked on the encoded text: write, read, write again must give the
        // same string. The read result is nullable and is asserted non-null here.
        assertEquals(written, writeDisplayEntities(readDisplayEntities(written)!!))
        assertEquals(display.take(2).map { it.startIndex }, listOf(0, 5))

        // The youtu.be link yields a Youtube entry, and the photo yields an Image built from
        // media_url (the http form), not media_url_https.
        val media = extractMediaEntities(tweet)
        assertTrue(media.any { it is MediaEntity.Youtube })
        assertTrue(media.any { it is MediaEntity.Image && it.url == "http://pbs.twimg.com/m.jpg" })
        val video = MediaEntity.Video("https://pbs.twimg.com/t.jpg", listOf(MediaEntity.Video.Variant(832000, "video/mp4", "https://video.twimg.com/v.mp4")))
        // A Video with one variant is added so that the codec carries every kind. An empty string
        // decodes to an empty list.
        assertEquals(media + video, readMediaEntities(writeMediaEntities(media + video)))
        assertEquals(emptyList<MediaEntity>(), readMediaEntities(""))
    }

    @Test
    fun `paging sets only positive bounds and makes max id exclusive`() {
        // With 500 as the max id, 499 is sent, so the bound is exclusive. Since id 10 and count 50
        // pass through unchanged.
        val bounded = paging(50, sinceId = 10, maxId = 500)
        assertEquals(50, bounded.count)
        assertEquals(10L, bounded.sinceId)
        assertEquals(499L, bounded.maxId)
        // A null or non-positive bound becomes -1, and count falls back to 200.
        val open = paging(sinceId = null, maxId = -1)
        assertEquals(200, open.count)
        assertEquals(-1L, open.sinceId)
        assertEquals(-1L, open.maxId)
    }

    /**
     * The timeout stops the test if splitting never ends on a word longer than one part.
     */
    @Test(timeout = 20000)
    fun `tweet storm - a word over the limit is cut into parts that fit, a single word and a long last part are kept`() {
        val (a, b, c, x) = listOf("a".repeat(100), "b".repeat(100), "c".repeat(150), "x".repeat(300))
        assertEquals(listOf("hello"), TweetStorm.split(StatusUpdate("hello")))
        // "$a $b" is 201 characters. Each 100-character word fits on its own, but the two together
        // with their space do not, so each word becomes its own part.
        assertEquals(listOf(a, b), TweetStorm.split(StatusUpdate("$a $b")))
        // The 150-character word is cut at 140. The remaining 10 characters join " y" to form a
        // 12-character last part.
        assertEquals(listOf("c".repeat(140), "c".repeat(10) + " y"), TweetStorm.split(StatusUpdate("$c y")))
        // Each part gets an "n/ " prefix of 3 characters, leaving 137 for text. So 300 x
        // characters become 137, 137 and 26, after "intro" alone as part 1.
        assertEquals(listOf("1/ intro", "2/ " + "x".repeat(137), "3/ " + "x".repeat(137), "4/ " + "x".repeat(26)),
                TweetStorm.splitWithIndicator(StatusUpdate("intro $x")))
    }

    @Test
    fun `mute words and clients match as plain text - an emoticon, a client with brackets`() {
        // ":(" and the brackets in "Spam (beta)" must match as literal text, not as a pattern.
        val keywords = FilterMatcher.Keywords(Filter.Keyword(keyword = ":("))
        assertTrue(keywords.matches(status(1, "sad :( today")))
        assertFalse(keywords.matches(status(2, "happy today")))
        val clients = FilterMatcher.Clients(Filter.Client(client = "Spam (beta)"))
        assertTrue(clients.matches(status(3, "x", source = "Spam (beta)")))
    }

    @Test
    fun `message text - a mention and a link after an emoji keep their places`() {
        // The service counts entity offsets in code points: the emoji is one.
        val message = DirectMessage(1, 1, "\uD83D\uDE00 @bob https://t.co/abc \uD83D\uDE00", Date(0), DirectMessage.Type.RECEIVED,
                User(2, "Bob", "bob", "https://pbs.twimg.com/2.png", null, null, false),
                listOf(UserMentionEntity(2, "Bob", "bob", 2, 6), UrlEntity("https://t.co/abc", "example.com", "https://example.com", 7, 23)), null)
        // Entity offsets count the emoji as one code point, though it takes two UTF-16 chars. So
        // "@bob" sits at 2..6, and the 16-character link sits at 7..23 and is replaced by its
        // display_url "example.com".
        val text = buildStyledText(message, 0)
        assertEquals("\uD83D\uDE00 @bob example.com \uD83D\uDE00", text.toString())
        // Spans are sorted by start and the text under each is read, which proves each
        // DisplayEntitySpan covers exactly its entity after the emoji shift.
        assertEquals(listOf("@bob", "example.com"), text.getSpans(0, text.length, DisplayEntitySpan::class.java)
                .sortedBy { text.getSpanStart(it) }.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
    }
}
