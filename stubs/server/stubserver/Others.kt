// Stand-in for the other services the app calls (reading-position markers, GIF search, article parser for link
// previews, Flickr sizes, Vine posts, the likers page) and the image and video files, for tests and the run.
package stubserver

import org.json.JSONObject
import org.jsoup.Jsoup
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

internal class Others(private val server: StubServer) {
    /** Pages by "host/path?query", read by the article parser and served through the proxy. */
    val pages = HashMap<String, String>()
    private class Gif(val id: String, val title: String) { var views = 0 }
    private val gifs = ArrayList<Gif>()
    private class Marker(val id: Long, val time: Long)
    private val markers = HashMap<String, Marker>()
    private val dates = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun addGif(title: String) = "stub${gifs.size + 1}".also { gifs += Gif(it, title) }

    fun handle(r: Req): Res = when {
        r.path == "/v2/lastread" -> if (r.method == "POST") setLastRead(r) else getLastRead(r)
        r.path == "/v1/gifs/trending" || r.path == "/v1/gifs/search" -> gifSearch(r)
        r.path == "/parser" -> parse(r)
        r.path.startsWith("/services/rest") -> flickr(r)
        r.path.startsWith("/timelines/posts/s/") -> vine(r.path.substringAfterLast('/'))
        r.path == "/i/activity/favorited_popup" -> likers(r)
        else -> file(r)
    }

    /** Markers by user and collection; a POST must carry an OAuth Echo header whose token is the named user's. */
    private fun getLastRead(r: Req): Res {
        val user = r.p("username") ?: return Res(400, "{\"error\":\"username missing\"}")
        val found = (r.p("collection") ?: "").split(',').mapNotNull { c ->
            markers["${user.lowercase()}\n$c"]?.let { c to mapOf("id" to it.id, "updated_at" to dates.format(it.time)) }
        }
        return if (found.isEmpty()) Res(404, "{}") else Res(200, js(found.toMap()))
    }

    private fun setLastRead(r: Req): Res {
        val user = r.p("username") ?: return Res(400, "{\"error\":\"username missing\"}")
        val token = Regex("oauth_token=\"([^\"]*)\"").find(r.ex.requestHeaders.getFirst("X-Verify-Credentials-Authorization") ?: "")?.groupValues?.get(1)?.let(::dec)
        val owner = server.twitter.users.values.firstOrNull { it.token == token }
        // Only the token and the ending of the provider URL are checked; an OAuth Echo consumer
        // sends the header on to that provider to verify it, so a bad signature is accepted here.
        if (owner == null || !owner.screenName.equals(user, true) || r.ex.requestHeaders.getFirst("X-Auth-Service-Provider")?.endsWith("/account/verify_credentials.json") != true)
            return Res(401, "{\"error\":\"could not verify credentials\"}")
        val body = JSONObject(String(r.body))
        body.keys().forEach { c -> body.optJSONObject(c)?.optString("id")?.toLongOrNull()?.let { markers["${user.lowercase()}\n$c"] = Marker(it, System.currentTimeMillis()) } }
        return Res(200, "{}")
    }

    /** Trending: the most fetched GIFs first; search: all the words in the title. */
    private fun gifSearch(r: Req): Res {
        // Here, as for the parser and Flickr, any non-empty key passes, where the real services
        // reject keys they did not issue.
        if (r.p("api_key").isNullOrEmpty()) return Res(401, "{\"message\":\"No API key found in request.\"}")
        val words = (r.p("q") ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = (if (r.path.endsWith("trending")) gifs.sortedByDescending { it.views } else gifs.filter { g -> words.all { it in g.title.lowercase() } })
            .take(r.int("limit") ?: 25)
        fun image(url: String) = mapOf("url" to url, "width" to "200", "height" to "200")
        return Res(200, js(mapOf("data" to found.map { g ->
            val base = "https://media.giphy.com/media/${g.id}/"
            mapOf("type" to "gif", "id" to g.id, "title" to g.title, "images" to mapOf("original" to image(base + "giphy.gif"),
                "fixed_height_still" to image(base + "200_s.gif"), "fixed_height_downsampled" to image(base + "200_d.gif")))
        }, "pagination" to mapOf("total_count" to found.size, "count" to found.size, "offset" to 0), "meta" to mapOf("status" to 200, "msg" to "OK"))))
    }

    /** Title, domain, lead image and excerpt of a page held here. */
    private fun parse(r: Req): Res {
        if (r.ex.requestHeaders.getFirst("x-api-key").isNullOrEmpty()) return Res(403, "{\"message\":\"Forbidden\"}")
        val url = r.p("url") ?: ""
        val html = pages[url.substringAfter("://").substringBefore('#')] ?: return Res(404, "{\"error\":true,\"messages\":\"Resource not found\"}")
        val doc = Jsoup.parse(html, url)
        fun meta(name: String) = doc.select("meta[property=$name], meta[name=$name]").attr("content").ifEmpty { null }
        val text = doc.select("p").text()
        return Res(200, js(mapOf("title" to (meta("og:title") ?: doc.title()), "url" to url, "domain" to url.substringAfter("://").substringBefore('/'),
            "lead_image_url" to (meta("og:image") ?: doc.select("img[src]").firstOrNull()?.absUrl("src")),
            "excerpt" to (meta("og:description") ?: meta("description") ?: text.take(200).ifEmpty { null }),
            "word_count" to text.split(Regex("\\s+")).count { it.isNotEmpty() }, "date_published" to null, "content" to doc.body().html())))
    }

    private fun flickr(r: Req): Res {
        val id = r.p("photo_id")
        val answer = when {
            r.p("api_key").isNullOrEmpty() -> mapOf("stat" to "fail", "code" to 100, "message" to "Invalid API Key (Key not found)")
            r.p("method") != "flickr.photos.getSizes" -> mapOf("stat" to "fail", "code" to 112, "message" to "Method \"${r.p("method")}\" not found")
            id?.toLongOrNull() == null -> mapOf("stat" to "fail", "code" to 1, "message" to "Photo not found")
            else -> mapOf("stat" to "ok", "sizes" to mapOf("canblog" to 0, "canprint" to 0, "candownload" to 1,
                "size" to listOf(Triple("Square", 75, "_s"), Triple("Small", 240, "_m"), Triple("Medium", 500, ""), Triple("Large", 1024, "_b"),
                    Triple("Original", 2048, "_o")).map { (label, w, suffix) ->
                    mapOf("label" to label, "width" to w, "height" to w * 3 / 4, "media" to "photo", "source" to "https://live.staticflickr.com/65535/${id}_stub$suffix.jpg",
                        "url" to "https://www.flickr.com/photos/stub/$id/sizes/${label.lowercase()}/")
                }))
        }
        return Res(200, js(answer))
    }

    private fun vine(code: String): Res = if (!code.matches(Regex("\\w+"))) Res(404, js(mapOf("code" to 900, "success" to false, "error" to "Record not found.", "data" to "")))
        else Res(200, js(mapOf("code" to "", "success" to true, "error" to "", "data" to mapOf("count" to 1, "records" to listOf(mapOf(
            "shortId" to code, "permalinkUrl" to "https://vine.co/v/$code", "thumbnailUrl" to "https://v.cdn.vine.co/r/thumbs/$code.jpg",
            "videoUrl" to "https://v.cdn.vine.co/r/videos/$code.mp4", "description" to ""))))))

    /** The users who liked a tweet, as the page's JSON with its HTML list of avatars. */
    private fun likers(r: Req): Res {
        val t = server.twitter
        val tweet = t.tweets[r.long("id")] ?: return Res(404, "{}")
        val html = t.users.values.filter { tweet.id in it.likes }.joinToString("", "<ol class=\"activity-popup-users\">", "</ol>") { u ->
            val j = t.user(u, null)
            "<li class=\"js-stream-item\" data-item-id=\"${u.id}\"><div class=\"account\" data-user-id=\"${u.id}\" data-screen-name=\"${u.screenName}\">" +
                "<img class=\"avatar\" src=\"${j["profile_image_url_https"]}\" alt=\"\" data-user-id=\"${u.id}\"><strong class=\"fullname\">${u.name}</strong></div></li>"
        }
        return Res(200, js(mapOf("htmlTitle" to "Liked by", "htmlUsers" to html)))
    }

    /** Pages held here; on the image hosts, uploaded media by the id in the path, or a placeholder of the path's kind. */
    private fun file(r: Req): Res {
        pages[r.host + r.path + (r.ex.requestURI.rawQuery?.let { "?$it" } ?: "")]?.let { return Res(200, it, "text/html;charset=utf-8") }
        if (IMAGE_HOSTS.none { r.host.endsWith(it) }) return Res(404, "Not found", "text/plain")
        gifs.firstOrNull { r.path == "/media/${it.id}/giphy.gif" }?.let { it.views++ }
        // On these hosts nothing is 404: /media/123/x.jpg gives the bytes of media 123 if it has
        // some, else the PNG placeholder, where real hosts answer by exact path.
        val m = Regex("\\d+").findAll(r.path).mapNotNull { server.twitter.media[it.value.toLongOrNull()] }.firstOrNull { it.bytes != null }
        return when {
            m != null -> Res(200, m.bytes!!, typeOf(m))
            r.path.endsWith(".mp4") -> Res(200, MP4, "video/mp4")
            r.path.endsWith(".gif") -> Res(200, GIF, "image/gif")
            else -> Res(200, PNG, "image/png")
        }
    }

    companion object {
        private val IMAGE_HOSTS = listOf("twimg.com", "twitter.com", "giphy.com", "staticflickr.com", "vine.co", "youtube.com")
        val PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        val GIF: ByteArray = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")
        val MP4: ByteArray = Base64.getDecoder().decode("AAAAGGZ0eXBtcDQyAAAAAG1wNDJpc29t")
        fun typeOf(m: Media) = when (m.type) {
            "animated_gif" -> "image/gif"
            "video" -> "video/mp4"
            else -> if (m.bytes != null && m.bytes.size > 3 && m.bytes[0] == 0xFF.toByte()) "image/jpeg" else "image/png"
        }
    }
}
