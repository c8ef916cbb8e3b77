// Stand-in for the Twitter API (OAuth 1.0a, REST 1.1 as twitter4j 4.0.7 calls and parses it, the user stream),
// for tests and the run: in-memory state, every answer computed from it.
package stubserver

import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal class User(val id: Long, var screenName: String, var name: String, var description: String) {
    var location = ""
    var url = ""
    var avatar = 0L
    var banner = 0L
    val created = System.currentTimeMillis()
    val friends = LinkedHashSet<Long>()
    val blocks = LinkedHashSet<Long>()
    val noRetweets = HashSet<Long>()
    val likes = LinkedHashSet<Long>()
    val token get() = "$id-stubtoken"
    val secret get() = "stubsecret$id"
}

/** text runs [start, end) visible; before start the reply mentions, after end the media link. */
internal class Tweet(val id: Long, val userId: Long, val text: String, val start: Int, val end: Int, val replyTo: Long?,
                     val replyToUser: Long?, val retweetOf: Long?, val quoted: Long?, val media: List<Long>, val source: String) {
    val created = System.currentTimeMillis()
}

internal class Media(val id: Long, val bytes: ByteArray?, val type: String)

internal class TList(val id: Long, val owner: Long, val name: String, val description: String, val public: Boolean) {
    val members = LinkedHashSet<Long>()
    val created = System.currentTimeMillis()
    val slug get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
}

internal class Saved(val id: Long, val userId: Long, val query: String) { val created = System.currentTimeMillis() }

internal class Dm(val id: Long, val from: Long, val to: Long, val text: String, val media: Long?) {
    /** Later messages have later times, as their ids are later, even within one millisecond. */
    val created = synchronized(Dm) { maxOf(System.currentTimeMillis(), lastCreated + 1).also { lastCreated = it } }
    val hiddenFor = HashSet<Long>()
    companion object { private var lastCreated = 0L }
}

private class Place(val woeid: Int, val name: String, val country: String, val code: String?, val type: Int, val lat: Double, val lon: Double)

internal class Twitter(private val server: StubServer) {
    private var lastId = 1000L
    val users = LinkedHashMap<Long, User>()
    val tweets = LinkedHashMap<Long, Tweet>()
    val media = HashMap<Long, Media>()
    private val lists = LinkedHashMap<Long, TList>()
    private val saved = LinkedHashMap<Long, Saved>()
    private val dms = LinkedHashMap<Long, Dm>()
    var signedIn: Long? = null
    private class Pending(val callback: String) { var verifier: String? = null; var user = 0L }
    private val pending = HashMap<String, Pending>()
    private class Listener(val user: Long) { val queue = LinkedBlockingQueue<String>() }
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val places = listOf(Place(1, "Worldwide", "", null, 19, 0.0, 0.0), Place(23424853, "Italy", "Italy", "IT", 12, 42.8, 12.8),
        Place(721943, "Rome", "Italy", "IT", 7, 41.9, 12.5), Place(2459115, "New York", "United States", "US", 7, 40.7, -74.0),
        Place(44418, "London", "United Kingdom", "GB", 7, 51.5, -0.1))
    private val dates = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun next() = ++lastId
    private fun date(t: Long) = dates.format(t)
    fun user(id: Long) = users[id] ?: throw ApiError(404, 50, "User not found.")
    fun byName(name: String) = users.values.firstOrNull { it.screenName.equals(name.removePrefix("@"), true) }
    private fun tweet(id: Long?) = tweets[id] ?: throw ApiError(404, 144, "No status found with that ID.")
    private fun original(id: Long?) = tweet(id).let { t -> t.retweetOf?.let { tweets[it] } ?: t }
    private fun followers(u: User) = users.values.filter { u.id in it.friends }.reversed()
    private fun retweetsOf(t: Tweet) = tweets.values.filter { it.retweetOf == t.id }
    private fun myRetweet(u: User?, t: Tweet) = u?.let { tweets.values.firstOrNull { r -> r.retweetOf == t.id && r.userId == u.id } }
    private fun hidden(t: Tweet, v: User) = t.userId in v.blocks || v.id in user(t.userId).blocks
    private fun mentioned(text: String) = Regex("@(\\w{1,15})").findAll(text).mapNotNull { byName(it.groupValues[1])?.id }.distinct().toList()

    fun newUser(screenName: String, name: String, description: String, id: Long? = null): User {
        require(byName(screenName) == null) { "@$screenName exists" }
        return User(id ?: next(), screenName, name, description).also { users[it.id] = it; if (signedIn == null) signedIn = it.id }
    }

    fun newMedia(bytes: ByteArray?, type: String) = Media(next(), bytes, type).also { media[it.id] = it }

    fun newList(owner: User, name: String, description: String, public: Boolean) =
        TList(next(), owner.id, name, description, public).also { lists[it.id] = it }

    // ---- operations that change state (the API and the seeding both use them) ----

    fun post(a: User, body: String, replyTo: Long?, mediaIds: List<Long>, auto: Boolean = false, exclude: Set<Long> = emptySet(),
             quoted: String? = null, source: String = "Twitter Web Client"): Tweet {
        val parent = replyTo?.let { tweets[it] ?: throw ApiError(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.") }
            ?.let { it.retweetOf?.let(tweets::get) ?: it }
        val prefix = if (!auto || parent == null) "" else (listOf(parent.userId) + mentioned(parent.text.substring(0, parent.end)))
            .distinct().filter { it != a.id && it !in exclude }.joinToString("") { "@${user(it).screenName} " }
        fun quotedIn(url: String?) = url?.let { Regex("twitter\\.com/\\w+/status/(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() }?.takeIf { it in tweets }
        val q = if (quoted != null) quotedIn(quoted) ?: throw ApiError(400, 44, "attachment_url parameter is invalid.") else quotedIn(body)
        mediaIds.forEach { if (it !in media) throw ApiError(400, 324, "The validation of media ids failed.") }
        if (body.isBlank() && mediaIds.isEmpty() && q == null) throw ApiError(403, 170, "Missing required parameter: status.")
        // Each URL counts as 23 characters, as on the service, but every other code point counts
        // as one here. The service weights many characters, such as CJK text and emoji, as two, so
        // a body the service would reject as over 280 can pass this check.
        if (body.replace(Regex("https?://\\S+"), "x".repeat(23)).let { it.codePointCount(0, it.length) } > 280)
            throw ApiError(403, 186, "Tweet needs to be a bit shorter.")
        if (body.isNotBlank() && mediaIds.isEmpty() && tweets.values.any { it.userId == a.id && it.retweetOf == null && it.text.substring(it.start, it.end) == body })
            throw ApiError(403, 187, "Status is a duplicate.")
        val id = next()
        val link = if (mediaIds.isEmpty()) "" else " https://t.co/${id.toString(36)}"
        val t = Tweet(id, a.id, prefix + body + link, prefix.length, (prefix + body).length, parent?.id, parent?.userId, null, q, mediaIds, source)
        tweets[id] = t
        deliver(t)
        return t
    }

    fun retweet(a: User, id: Long?): Tweet {
        val o = original(id)
        if (myRetweet(a, o) != null) throw ApiError(403, 327, "You have already retweeted this Tweet.")
        val text = "RT @${user(o.userId).screenName}: ${o.text}"
        return Tweet(next(), a.id, text, 0, text.length, null, null, o.id, null, emptyList(), "Twitter Web Client").also { tweets[it.id] = it; deliver(it) }
    }

    private fun remove(t: Tweet) {
        (retweetsOf(t) + t).forEach { r ->
            tweets.remove(r.id)
            (followers(user(r.userId)).map { it.id } + r.userId).forEach {
                push(it) { mapOf("delete" to mapOf("status" to mapOf("id" to r.id, "id_str" to "${r.id}", "user_id" to r.userId, "user_id_str" to "${r.userId}"))) }
            }
        }
    }

    fun like(a: User, id: Long?): Tweet {
        val o = original(id)
        if (!a.likes.add(o.id)) throw ApiError(403, 139, "You have already favorited this status.")
        event("favorite", a, user(o.userId), o)
        return o
    }

    fun follow(a: User, b: User): User {
        if (a.id in b.blocks) throw ApiError(403, 162, "You have been blocked from following this account at the request of the user.")
        if (a == b) throw ApiError(403, 158, "You can't follow yourself.")
        if (a.friends.add(b.id)) event("follow", a, b, null)
        return b
    }

    fun block(a: User, b: User) {
        a.blocks += b.id; a.friends -= b.id; b.friends -= a.id
    }

    fun addMember(l: TList, u: User) {
        if (l.members.add(u.id)) event("list_member_added", user(l.owner), u, l)
    }

    fun sendDm(a: User, to: Long, text: String, mediaId: Long?): Dm {
        val b = users[to] ?: throw ApiError(404, 108, "Cannot find specified user.")
        if (a.id in b.blocks) throw ApiError(403, 349, "You cannot send messages to this user.")
        if (mediaId != null && mediaId !in media) throw ApiError(400, 324, "The validation of media ids failed.")
        val m = Dm(next(), a.id, b.id, text, mediaId).also { dms[it.id] = it }
        setOf(a.id, b.id).forEach { push(it) { v -> mapOf("direct_message" to legacyDm(m, v)) } }
        return m
    }

    // ---- the user stream ----

    private fun push(to: Long, message: (User) -> Any?) {
        val ls = listeners.filter { it.user == to }
        if (ls.isNotEmpty()) js(message(user(to))).let { s -> ls.forEach { it.queue.add(s) } }
    }

    private fun event(name: String, source: User, target: User, obj: Any?) = setOf(source.id, target.id).forEach { to ->
        if (name != "unfollow" || to == source.id) push(to) { v ->
            mapOf("event" to name, "created_at" to date(System.currentTimeMillis()), "source" to user(source, v), "target" to user(target, v),
                "target_object" to when (obj) { is Tweet -> status(obj, v); is TList -> list(obj, v); else -> obj })
        }
    }

    /** A new tweet goes to its author, the author's followers, the users it mentions, retweets or quotes. */
    private fun deliver(t: Tweet) {
        val to = LinkedHashSet<Long>()
        to += t.userId
        users.values.filter { t.userId in it.friends && !(t.retweetOf != null && t.userId in it.noRetweets) }.forEach { to += it.id }
        if (t.retweetOf == null) to += mentioned(t.text) else to += tweet(t.retweetOf).userId
        to.filter { !hidden(t, user(it)) }.forEach { push(it) { v -> status(t, v) } }
        t.quoted?.let { q -> tweets[q]?.userId }?.takeIf { it != t.userId }?.let { event("quoted_tweet", user(t.userId), user(it), t) }
    }

    fun closeStreams() = listeners.forEach { it.queue.add(CLOSE) }

    /** userStreamBaseURL + user.json: the friends list first, then what happens to the user, a blank line every 10 s. */
    fun stream(r: Req) {
        val (l, first) = try {
            synchronized(server.lock) {
                val me = auth(r)
                Listener(me.id).also { listeners += it } to js(mapOf("friends" to me.friends.toList()))
            }
        } catch (e: ApiError) {
            r.ex.sendResponseHeaders(e.status, -1); r.ex.close(); return
        }
        try {
            r.ex.responseHeaders.add("Content-Type", "application/json")
            r.ex.sendResponseHeaders(200, 0)
            var message: String? = first
            while (message !== CLOSE && !server.stopped) {
                r.ex.responseBody.write("$message\r\n".toByteArray())
                r.ex.responseBody.flush()
                message = l.queue.poll(10, TimeUnit.SECONDS) ?: ""
            }
        } catch (e: IOException) {
        } finally {
            listeners -= l
            r.ex.close()
        }
    }

    // ---- JSON as twitter4j reads it ----

    fun user(u: User, v: User?): Map<String, Any?> = linkedMapOf(
        "id" to u.id, "id_str" to "${u.id}", "name" to u.name, "screen_name" to u.screenName, "location" to u.location,
        "description" to u.description, "url" to u.url.ifEmpty { null },
        "entities" to mapOf("description" to mapOf("urls" to emptyList<Any>()),
            "url" to mapOf("urls" to if (u.url.isEmpty()) emptyList() else listOf(mapOf("url" to u.url, "expanded_url" to u.url, "display_url" to u.url.substringAfter("://"), "indices" to listOf(0, u.url.length))))),
        "protected" to false, "followers_count" to followers(u).size, "friends_count" to u.friends.size,
        "listed_count" to lists.values.count { u.id in it.members && it.public }, "created_at" to date(u.created),
        "favourites_count" to u.likes.count { it in tweets }, "statuses_count" to tweets.values.count { it.userId == u.id },
        "verified" to false, "lang" to "en", "default_profile" to true, "default_profile_image" to (u.avatar == 0L),
        "profile_image_url" to avatarUrl(u).replace("https:", "http:"), "profile_image_url_https" to avatarUrl(u),
        "profile_banner_url" to (if (u.banner == 0L) null else "https://pbs.twimg.com/profile_banners/${u.id}/${u.banner}"),
        "following" to (v != null && u.id in v.friends), "follow_request_sent" to false, "notifications" to false)

    private fun avatarUrl(u: User) = if (u.avatar == 0L) "https://pbs.twimg.com/profile_images/${u.id}/default_normal.png"
        else "https://pbs.twimg.com/profile_images/${u.avatar}/avatar_normal.png"

    fun status(t: Tweet, v: User?, quote: Boolean = true): Map<String, Any?> {
        val o = t.retweetOf?.let { tweets[it] } ?: t
        val mine = myRetweet(v, o)
        // "lang" is always "en" and "possibly_sensitive" is always false in this stub. The service
        // detects each tweet's language and sets the sensitive flag per tweet.
        return linkedMapOf<String, Any?>(
            "created_at" to date(t.created), "id" to t.id, "id_str" to "${t.id}", "text" to t.text, "full_text" to t.text,
            "display_text_range" to listOf(t.start, t.end), "truncated" to false,
            "source" to "<a href=\"https://example.com/\" rel=\"nofollow\">${t.source}</a>",
            "in_reply_to_status_id" to t.replyTo, "in_reply_to_status_id_str" to t.replyTo?.toString(),
            "in_reply_to_user_id" to t.replyToUser, "in_reply_to_user_id_str" to t.replyToUser?.toString(),
            "in_reply_to_screen_name" to t.replyToUser?.let { users[it]?.screenName },
            "user" to user(user(t.userId), v), "entities" to entities(t.text, t.end, t.media.take(1).map { mediaEntity(it, t) }),
            "is_quote_status" to (t.quoted != null), "retweet_count" to retweetsOf(o).size, "favorite_count" to users.values.count { o.id in it.likes },
            "favorited" to (v != null && o.id in v.likes), "retweeted" to (mine != null), "possibly_sensitive" to false, "lang" to "en"
        ).apply {
            if (t.media.isNotEmpty()) put("extended_entities", mapOf("media" to t.media.map { mediaEntity(it, t) }))
            if (t.retweetOf != null) put("retweeted_status", status(o, v))
            if (mine != null) put("current_user_retweet", mapOf("id" to mine.id, "id_str" to "${mine.id}"))
            t.quoted?.let { q -> put("quoted_status_id", q); put("quoted_status_id_str", "$q"); if (quote) tweets[q]?.let { put("quoted_status", status(it, v, false)) } }
        }
    }

    // Entity indices count code points, as the service does: an emoji before an entity counts once.
    private fun indices(text: String, range: IntRange) = listOf(text.codePointCount(0, range.first), text.codePointCount(0, range.last + 1))

    /**
     * "symbols" is always empty here, so cashtags such as a dollar sign followed by letters never
     * become entities. The service extracts them into this list with their indices.
     */
    private fun entities(text: String, end: Int, media: List<Any>): Map<String, Any?> = mapOf(
        "hashtags" to Regex("(?<![\\w&])#(\\w+)").findAll(text).map { mapOf("text" to it.groupValues[1], "indices" to indices(text, it.range)) }.toList(),
        "symbols" to emptyList<Any>(),
        "user_mentions" to Regex("@(\\w{1,15})").findAll(text).mapNotNull { m -> byName(m.groupValues[1])?.let { u ->
            mapOf("screen_name" to u.screenName, "name" to u.name, "id" to u.id, "id_str" to "${u.id}", "indices" to indices(text, m.range)) } }.toList(),
        "urls" to Regex("https?://\\S+").findAll(text).filter { media.isEmpty() || it.range.first < end }.map {
            mapOf("url" to it.value, "expanded_url" to it.value, "display_url" to it.value.substringAfter("://"), "indices" to indices(text, it.range)) }.toList(),
        "media" to media)

    private fun mediaEntity(id: Long, t: Tweet?, dm: Dm? = null): Map<String, Any?> {
        val m = media[id]!!
        val image = if (dm != null) "https://ton.twitter.com/1.1/ton/data/dm/${dm.id}/$id/image.png"
            else if (m.type == "photo") "https://pbs.twimg.com/media/$id.png" else "https://pbs.twimg.com/tweet_video_thumb/$id.png"
        val link = t?.let { "https://t.co/${it.id.toString(36)}" } ?: "https://t.co/${id.toString(36)}"
        // Every size reports 1200 by 900 whatever bytes were uploaded, and "thumb" is always 150
        // square. The service reports the real dimensions of each stored size.
        val size = mapOf("w" to 1200, "h" to 900, "resize" to "fit")
        return linkedMapOf<String, Any?>("id" to id, "id_str" to "$id", "indices" to listOf(t?.end?.plus(1) ?: 0, (t?.text ?: link).length),
            "media_url" to image.replace("https:", "http:"), "media_url_https" to image, "url" to link, "display_url" to "pic.twitter.com/${id.toString(36)}",
            "expanded_url" to (t?.let { "https://twitter.com/${user(it.userId).screenName}/status/${it.id}/photo/1" } ?: image), "type" to m.type,
            "sizes" to mapOf("thumb" to mapOf("w" to 150, "h" to 150, "resize" to "crop"), "small" to size, "medium" to size, "large" to size)
        ).apply {
            // The aspect ratio is always 4:3, the bitrate 0, and the only variant is one mp4 URL.
            // The duration is a fixed 1000 ms for video and null for GIFs. The service derives
            // these from the uploaded file and usually lists several variants.
            if (m.type != "photo") put("video_info", mapOf("aspect_ratio" to listOf(4, 3), "duration_millis" to if (m.type == "video") 1000 else null,
                "variants" to listOf(mapOf("bitrate" to 0, "content_type" to "video/mp4", "url" to "https://video.twimg.com/tweet_video/$id.mp4"))))
        }
    }

    private fun list(l: TList, v: User?): Map<String, Any?> {
        val o = user(l.owner)
        // "subscriber_count" is always 0 and "following" always false, since the stub keeps no
        // list subscriptions. The service counts subscribers and reports whether the viewer
        // subscribes.
        return mapOf("id" to l.id, "id_str" to "${l.id}", "name" to l.name, "full_name" to "@${o.screenName}/${l.slug}", "slug" to l.slug,
            "description" to l.description, "mode" to if (l.public) "public" else "private", "member_count" to l.members.size,
            "subscriber_count" to 0, "uri" to "/${o.screenName}/lists/${l.slug}", "following" to false, "created_at" to date(l.created), "user" to user(o, v))
    }

    /**
     * "muting", "notifications_enabled" and "marked_spam" are always false, since the stub keeps
     * no mutes or device notifications. The service reports the source user's actual state for
     * each.
     */
    private fun relationship(s: User, t: User) = mapOf("relationship" to mapOf(
        "source" to mapOf("id" to s.id, "id_str" to "${s.id}", "screen_name" to s.screenName, "following" to (t.id in s.friends),
            "followed_by" to (s.id in t.friends), "blocking" to (t.id in s.blocks), "blocked_by" to (s.id in t.blocks), "muting" to false,
            "want_retweets" to (t.id !in s.noRetweets), "notifications_enabled" to false, "can_dm" to (s.id in t.friends), "marked_spam" to false),
        "target" to mapOf("id" to t.id, "id_str" to "${t.id}", "screen_name" to t.screenName, "following" to (s.id in t.friends), "followed_by" to (t.id in s.friends))))

    private fun dmData(m: Dm) = linkedMapOf<String, Any?>("text" to m.text, "entities" to entities(m.text, m.text.length, emptyList())).apply {
        m.media?.let { put("attachment", mapOf("type" to "media", "media" to mediaEntity(it, null, m))) }
    }

    private fun dmEvent(m: Dm) = mapOf("type" to "message_create", "id" to "${m.id}", "created_timestamp" to "${m.created}",
        "message_create" to mapOf("target" to mapOf("recipient_id" to "${m.to}"), "sender_id" to "${m.from}", "message_data" to dmData(m)))

    private fun legacyDm(m: Dm, v: User) = linkedMapOf<String, Any?>("id" to m.id, "id_str" to "${m.id}", "text" to m.text,
        "sender_id" to m.from, "sender_id_str" to "${m.from}", "recipient_id" to m.to, "recipient_id_str" to "${m.to}",
        "sender_screen_name" to user(m.from).screenName, "recipient_screen_name" to user(m.to).screenName,
        "sender" to user(user(m.from), v), "recipient" to user(user(m.to), v), "created_at" to date(m.created)) + dmData(m)

    private fun place(p: Place) = mapOf("name" to p.name, "woeid" to p.woeid, "country" to p.country, "countryCode" to p.code,
        "placeType" to mapOf("code" to p.type, "name" to when (p.type) { 19 -> "Supername"; 12 -> "Country"; else -> "Town" }),
        "url" to "http://where.yahooapis.com/v1/place/${p.woeid}", "parentid" to if (p.type == 7) 23424853 else if (p.type == 12) 1 else 0)

    // ---- paging ----

    private fun page(all: Collection<Tweet>, r: Req, me: User, max: Int = 200, popular: Boolean = false): List<Tweet> {
        val since = r.long("since_id") ?: 0L
        val until = r.long("max_id") ?: Long.MAX_VALUE
        return all.filter { it.id in (since + 1)..until && !hidden(it, me) }
            .sortedByDescending { it.id }.let { l -> if (popular) l.sortedByDescending { t -> users.values.count { t.id in it.likes } + retweetsOf(t).size } else l }
            .take((r.int("count")?.takeIf { it > 0 } ?: 20).coerceAtMost(max))
    }

    private fun <X> cursored(items: List<X>, r: Req, key: String, count: Int, f: (X) -> Any?): Map<String, Any?> {
        val start = r.long("cursor")?.takeIf { it > 0 }?.toInt() ?: 0
        val n = r.int("count")?.takeIf { it > 0 } ?: count
        val next = if (start + n < items.size) start + n else 0
        return mapOf(key to items.drop(start).take(n).map(f), "next_cursor" to next, "next_cursor_str" to "$next",
            "previous_cursor" to -start, "previous_cursor_str" to "${-start}")
    }

    // ---- requests ----

    private fun auth(r: Req): User {
        // Only the token is checked: the consumer key, nonce, timestamp and HMAC signature are
        // never verified. The service rejects a request whose OAuth signature does not match the
        // consumer and token secrets.
        val token = r.oauth["oauth_token"] ?: throw ApiError(400, 215, "Bad Authentication data.")
        return users.values.firstOrNull { it.token == token } ?: throw ApiError(401, 89, "Invalid or expired token.")
    }

    private fun target(r: Req, me: User? = null): User = r.long("user_id")?.let { user(it) }
        ?: r.p("screen_name")?.let { byName(it) ?: throw ApiError(404, 50, "User not found.") } ?: me ?: throw ApiError(404, 50, "User not found.")

    private fun list(r: Req, me: User): TList = (r.long("list_id")?.let { lists[it] }
        ?: lists.values.firstOrNull { it.slug == r.p("slug") && user(it.owner).screenName.equals(r.p("owner_screen_name"), true) })
        ?.takeIf { it.public || it.owner == me.id } ?: throw ApiError(404, 34, "Sorry, that page does not exist.")

    private fun usersIn(r: Req): List<User> = (r.p("user_id")?.split(',')?.mapNotNull { users[it.trim().toLongOrNull()] }
        ?: r.p("screen_name")?.split(',')?.mapNotNull { byName(it.trim()) } ?: emptyList())
        .ifEmpty { throw ApiError(404, 17, "No user matches for specified terms.") }

    fun handle(r: Req): Res {
        if (r.path.startsWith("/oauth")) return oauth(r)
        val me = auth(r)
        if (r.path.startsWith("/1.1/ton/data/dm/")) {
            val parts = r.path.split('/')
            val dm = dms[parts[5].toLongOrNull()]?.takeIf { me.id == it.from || me.id == it.to } ?: throw ApiError(404, 34, "Sorry, that page does not exist.")
            val m = media[dm.media] ?: throw ApiError(404, 34, "Sorry, that page does not exist.")
            return Res(200, m.bytes ?: Others.PNG, Others.typeOf(m))
        }
        val p = r.path.removePrefix("/1.1/").removeSuffix(".json")
        val seg = p.substringAfterLast('/').toLongOrNull()
        val answer = api(r, me, if (seg != null) p.substringBeforeLast('/') else p, seg ?: r.long("id"))
        return answer as? Res ?: Res(200, js(answer))
    }

    private fun api(r: Req, me: User, ep: String, id: Long?): Any? = when (ep) {
        "account/verify_credentials" -> user(me, me)
        "account/update_profile" -> {
            r.p("name")?.let { me.name = it }; r.p("url")?.let { me.url = it }
            r.p("location")?.let { me.location = it }; r.p("description")?.let { me.description = it }
            profileChanged(me)
        }
        "account/update_profile_image" -> { me.avatar = upload(r, "image").id; profileChanged(me) }
        "account/update_profile_banner" -> { me.banner = upload(r, "banner").id; profileChanged(me); Res(201, "") }
        "statuses/home_timeline" -> page(tweets.values.filter { (it.userId == me.id || it.userId in me.friends) && !(it.retweetOf != null && it.userId in me.noRetweets) }, r, me).map { status(it, me) }
        "statuses/mentions_timeline" -> page(tweets.values.filter { it.retweetOf == null && it.userId != me.id && me.id in mentioned(it.text) }, r, me).map { status(it, me) }
        "statuses/user_timeline" -> target(r, me).let { u ->
            page(tweets.values.filter { it.userId == u.id && !(r.flag("exclude_replies") && it.replyTo != null) && !(r.p("include_rts") == "false" && it.retweetOf != null) }, r, me).map { status(it, me) }
        }
        "favorites/list" -> target(r, me).let { u -> page(tweets.values.filter { it.id in u.likes }, r, me).map { status(it, me) } }
        "lists/statuses" -> list(r, me).let { l -> page(tweets.values.filter { it.userId in l.members }, r, me).map { status(it, me) } }
        "statuses/show" -> status(tweet(id), me)
        "statuses/update" -> status(post(me, r.p("status") ?: "", r.long("in_reply_to_status_id"),
            r.p("media_ids")?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList(), r.flag("auto_populate_reply_metadata"),
            r.p("exclude_reply_user_ids")?.split(',')?.mapNotNull { it.trim().toLongOrNull() }?.toSet() ?: emptySet(),
            r.p("attachment_url"), "Twitter for Android"), me)
        "statuses/destroy" -> tweet(id).let { t ->
            if (t.userId != me.id) throw ApiError(403, 183, "You may not delete another user's status.")
            status(t, me).also { remove(t) }
        }
        "statuses/retweet" -> status(retweet(me, id), me)
        "statuses/unretweet" -> original(id).let { o -> myRetweet(me, o)?.let { remove(it) }; status(o, me) }
        "statuses/retweets" -> retweetsOf(original(id)).reversed().take(r.int("count") ?: 100).map { status(it, me) }
        "statuses/retweets_of_me" -> page(tweets.values.filter { it.userId == me.id && it.retweetOf == null && retweetsOf(it).isNotEmpty() }, r, me).map { status(it, me) }
        "statuses/retweeters/ids" -> cursored(retweetsOf(original(id)).reversed().map { it.userId }, r, "ids", 100) { it }
        "favorites/create" -> status(like(me, id), me)
        "favorites/destroy" -> original(id).let { o ->
            if (!me.likes.remove(o.id)) throw ApiError(404, 144, "No status found with that ID.")
            event("unfavorite", me, user(o.userId), o)
            status(o, me)
        }
        "users/show" -> user(target(r), me)
        "users/lookup" -> usersIn(r).map { user(it, me) }
        "users/search" -> (r.p("q") ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.let { words ->
            val n = r.int("count") ?: 20
            users.values.filter { u -> words.all { it.removePrefix("@") in u.screenName.lowercase() || it in u.name.lowercase() } }
                .drop(((r.int("page") ?: 1).coerceAtLeast(1) - 1) * n).take(n).map { user(it, me) }
        }
        "users/report_spam" -> target(r).also { block(me, it) }.let { user(it, me) }
        "friendships/show" -> relationship(r.long("source_id")?.let { user(it) } ?: r.p("source_screen_name")?.let { byName(it) } ?: me,
            r.long("target_id")?.let { user(it) } ?: r.p("target_screen_name")?.let { byName(it) } ?: throw ApiError(404, 50, "User not found."))
        "friendships/create" -> user(follow(me, target(r)), me)
        "friendships/destroy" -> target(r).let { u ->
            if (me.friends.remove(u.id)) { me.noRetweets -= u.id; event("unfollow", me, u, null) }
            user(u, me)
        }
        "friendships/update" -> target(r).let { u ->
            r.p("retweets")?.let { if (r.flag("retweets")) me.noRetweets -= u.id else me.noRetweets += u.id }
            relationship(me, u)
        }
        "friendships/lookup" -> usersIn(r).map { u ->
            mapOf("name" to u.name, "screen_name" to u.screenName, "id" to u.id, "id_str" to "${u.id}", "connections" to listOfNotNull(
                "following".takeIf { u.id in me.friends }, "followed_by".takeIf { me.id in u.friends }, "blocking".takeIf { u.id in me.blocks }).ifEmpty { listOf("none") })
        }
        "friendships/no_retweets/ids" -> me.noRetweets.toList()
        "friends/ids" -> cursored(target(r, me).friends.reversed(), r, "ids", 5000) { it }
        "followers/ids" -> cursored(followers(target(r, me)), r, "ids", 5000) { it.id }
        "friends/list" -> cursored(target(r, me).friends.reversed(), r, "users", 20) { user(user(it), me) }
        "followers/list" -> cursored(followers(target(r, me)), r, "users", 20) { user(it, me) }
        "blocks/create" -> target(r).also { block(me, it) }.let { user(it, me) }
        "blocks/destroy" -> target(r).also { me.blocks -= it.id }.let { user(it, me) }
        "blocks/list" -> cursored(me.blocks.reversed(), r, "users", 20) { user(user(it), me) }
        "blocks/ids" -> cursored(me.blocks.reversed(), r, "ids", 5000) { it }
        "lists/list" -> target(r, me).let { u -> lists.values.filter { it.owner == u.id && (it.public || u == me) }.map { list(it, me) } }
        "lists/ownerships" -> target(r, me).let { u -> cursored(lists.values.filter { it.owner == u.id && (it.public || u == me) }, r, "lists", 20) { list(it, me) } }
        "lists/memberships" -> target(r, me).let { u ->
            cursored(lists.values.filter { u.id in it.members && (it.public || it.owner == me.id) && (!r.flag("filter_to_owned_lists") || it.owner == me.id) }, r, "lists", 20) { list(it, me) }
        }
        "lists/show" -> list(list(r, me), me)
        "lists/members" -> cursored(list(r, me).members.toList(), r, "users", 20) { user(user(it), me) }
        "lists/create" -> list(newList(me, r.p("name")?.takeIf { it.isNotBlank() } ?: throw ApiError(403, 170, "Missing required parameter: name."),
            r.p("description") ?: "", r.p("mode") != "private"), me)
        "lists/members/create", "lists/members/destroy" -> list(r, me).let { l ->
            if (l.owner != me.id) throw ApiError(403, 34, "Sorry, that page does not exist.")
            if (ep.endsWith("create")) addMember(l, target(r)) else l.members -= target(r).id
            list(l, me)
        }
        "saved_searches/list" -> saved.values.filter { it.userId == me.id }.map(::savedJson)
        "saved_searches/create" -> (r.p("query") ?: "").let { q ->
            saved.values.firstOrNull { it.userId == me.id && it.query == q } ?: Saved(next(), me.id, q).also { saved[it.id] = it }
        }.let(::savedJson)
        "saved_searches/destroy" -> (saved[id]?.takeIf { it.userId == me.id } ?: throw ApiError(404, 34, "Sorry, that page does not exist."))
            .also { saved.remove(it.id) }.let(::savedJson)
        "search/tweets" -> search(r, me)
        "trends/place" -> places.firstOrNull { it.woeid.toLong() == id }?.let { trends(it) } ?: throw ApiError(404, 34, "Sorry, that page does not exist.")
        "trends/closest" -> listOf(places.drop(1).minByOrNull { p ->
            Math.pow(p.lat - (r.p("lat")?.toDoubleOrNull() ?: 0.0), 2.0) + Math.pow(p.lon - (r.p("long")?.toDoubleOrNull() ?: 0.0), 2.0) }!!).map(::place)
        "trends/available" -> places.map(::place)
        "direct_messages/events/list" -> {
            val all = dms.values.filter { (it.from == me.id || it.to == me.id) && me.id !in it.hiddenFor }.reversed()
            val start = r.p("cursor")?.toIntOrNull() ?: 0
            val n = (r.int("count")?.takeIf { it > 0 } ?: 20).coerceAtMost(50)
            linkedMapOf<String, Any?>("events" to all.drop(start).take(n).map(::dmEvent)).apply { if (start + n < all.size) put("next_cursor", "${start + n}") }
        }
        "direct_messages/events/show" -> mapOf("event" to dmEvent(dm(id, me)))
        "direct_messages/events/destroy" -> { dm(id, me).hiddenFor += me.id; Res(204, "") }
        "direct_messages/events/new" -> JSONObject(String(r.body)).getJSONObject("event").getJSONObject("message_create").let { mc ->
            val data = mc.getJSONObject("message_data")
            val mediaId = data.optJSONObject("attachment")?.optJSONObject("media")?.optLong("id")
            mapOf("event" to dmEvent(sendDm(me, mc.getJSONObject("target").getLong("recipient_id"), data.optString("text"), mediaId)))
        }
        "media/upload" -> upload(r, "media").let { m ->
            mapOf("media_id" to m.id, "media_id_string" to "${m.id}", "size" to m.bytes!!.size, "expires_after_secs" to 86400,
                "image" to mapOf("image_type" to Others.typeOf(m), "w" to 1200, "h" to 900))
        }
        else -> throw ApiError(404, 34, "Sorry, that page does not exist.")
    }

    private fun dm(id: Long?, me: User) = dms[id]?.takeIf { (it.from == me.id || it.to == me.id) && me.id !in it.hiddenFor }
        ?: throw ApiError(404, 34, "Sorry, that page does not exist.")

    private fun upload(r: Req, name: String): Media {
        val bytes = r.files[name] ?: r.p("${name}_data")?.let { Base64.getMimeDecoder().decode(it) } ?: throw ApiError(400, 38, "$name parameter is missing.")
        val type = when {
            bytes.size > 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "animated_gif"
            bytes.size > 8 && String(bytes, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "video"
            else -> "photo"
        }
        return newMedia(bytes, type)
    }

    private fun profileChanged(me: User): Map<String, Any?> {
        event("user_update", me, me, null)
        return user(me, me)
    }

    private fun savedJson(s: Saved) = mapOf("id" to s.id, "id_str" to "${s.id}", "query" to s.query, "name" to s.query, "position" to null, "created_at" to date(s.created))

    /** Words must all occur; to:, from:, @name and #tag as Twitter reads them; result_type popular orders by likes and retweets. */
    private fun search(r: Req, me: User): Map<String, Any?> {
        val q = r.p("q")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, 25, "Query parameters are missing.")
        val terms = q.split(Regex("\\s+")).filter { it.isNotEmpty() && it != "AND" }
        val found = page(tweets.values.filter { t ->
            terms.all { w ->
                when {
                    w.startsWith("to:") -> t.replyToUser?.let { users[it]?.screenName.equals(w.drop(3).removePrefix("@"), true) } == true
                    w.startsWith("from:") -> user(t.userId).screenName.equals(w.drop(5).removePrefix("@"), true)
                    w.startsWith("-") && w.length > 1 -> !t.text.contains(w.drop(1), true)
                    else -> Regex("(?<!\\w)" + Regex.escape(w) + "(?!\\w)", RegexOption.IGNORE_CASE).containsMatchIn(t.text)
                }
            }
        }, r, me, 100, r.p("result_type") == "popular")
        val maxId = found.maxOfOrNull { it.id } ?: 0L
        val enc = URLEncoder.encode(q, "UTF-8")
        return mapOf("statuses" to found.map { status(it, me) }, "search_metadata" to linkedMapOf<String, Any?>(
            "completed_in" to 0.001, "max_id" to maxId, "max_id_str" to "$maxId", "since_id" to (r.long("since_id") ?: 0), "since_id_str" to "${r.long("since_id") ?: 0}",
            "query" to enc, "count" to found.size, "refresh_url" to "?since_id=$maxId&q=$enc&include_entities=1").apply {
            found.lastOrNull()?.takeIf { found.size >= (r.int("count")?.takeIf { it > 0 } ?: 20).coerceAtMost(100) }?.let { put("next_results", "?max_id=${it.id - 1}&q=$enc&include_entities=1") }
        })
    }

    /** The hashtags most used in tweets (the server keeps no places for tweets: every place has the same trends). */
    private fun trends(p: Place): List<Any> {
        val tags = tweets.values.filter { it.retweetOf == null }.flatMap { t -> Regex("(?<![\\w&])#(\\w+)").findAll(t.text).map { "#" + it.groupValues[1] }.distinctBy { it.lowercase() }.toList() }
        val now = iso.format(System.currentTimeMillis())
        return listOf(mapOf("trends" to tags.groupBy { it.lowercase() }.values.sortedByDescending { it.size }.take(10).map { same ->
            val enc = URLEncoder.encode(same[0], "UTF-8")
            mapOf("name" to same[0], "url" to "http://twitter.com/search?q=$enc", "query" to enc, "tweet_volume" to same.size)
        }, "as_of" to now, "created_at" to now, "locations" to listOf(mapOf("name" to p.name, "woeid" to p.woeid))))
    }

    /** OAuth 1.0a: any consumer key; the authorise page signs in [signedIn] and links to the callback with the verifier. */
    private fun oauth(r: Req): Res = when (r.path) {
        "/oauth/request_token" -> {
            // Any non-empty consumer key is accepted, and the request is not signature-checked.
            // The service answers 401 with code 32 for an unknown consumer key or a bad signature.
            if (r.oauth["oauth_consumer_key"].isNullOrEmpty()) throw ApiError(401, 32, "Could not authenticate you.")
            val t = "req${next()}"
            pending[t] = Pending(r.oauth["oauth_callback"] ?: r.p("oauth_callback") ?: "oob")
            Res(200, "oauth_token=$t&oauth_token_secret=secret$t&oauth_callback_confirmed=true", "text/plain")
        }
        "/oauth/authorize", "/oauth/authenticate" -> {
            val t = r.p("oauth_token") ?: ""
            val p = pending[t]
            val u = users[signedIn]
            if (p == null || u == null) Res(403, "<html><body><p>This page is no longer valid.</p></body></html>", HTML)
            else {
                // No credentials are asked for: the page at once grants the token to the user in
                // signedIn. The service shows a login and consent form first.
                p.verifier = "ver${next()}"; p.user = u.id
                val link = p.callback + (if ('?' in p.callback) "&" else "?") + "oauth_token=$t&oauth_verifier=${p.verifier}"
                Res(200, "<html><head><title>Authorize app</title></head><body><p>Signed in as @${u.screenName}</p>" +
                    "<a id=\"allow\" href=\"$link\">Authorize app</a></body></html>", HTML)
            }
        }
        "/oauth/access_token" -> {
            val p = pending.remove(r.oauth["oauth_token"])
            if (p?.verifier == null || p.verifier != (r.oauth["oauth_verifier"] ?: r.p("oauth_verifier"))) throw ApiError(401, 89, "Invalid or expired token.")
            val u = user(p.user)
            Res(200, "oauth_token=${u.token}&oauth_token_secret=${u.secret}&user_id=${u.id}&screen_name=${u.screenName}", "text/plain")
        }
        else -> throw ApiError(404, 34, "Sorry, that page does not exist.")
    }

    companion object {
        private val CLOSE = String("close".toCharArray())
        private const val HTML = "text/html;charset=utf-8"
    }
}
