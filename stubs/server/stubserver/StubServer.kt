// Stand-in for the Twitter API and the other web services the app calls (reading-position markers, GIF search,
// article parser, Flickr, Vine, the likers page, media files), for tests and the run. In memory, 127.0.0.1 only.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * One HTTP server for everything, plus an HTTP proxy on a second port. [pointHere] (called by [start]) sets
 * twitter4j's base URLs to this server and the JVM's http(s) proxy to the proxy, which answers plain requests
 * and CONNECT tunnels (TLS ended here with a self-signed certificate that the JVM trust store then holds) by
 * handing them to the same server; so the app's https URLs stay as they are and no request leaves this machine.
 * Seed it with [addUser], [addTweet], [follow]... ; [signIn] picks the user whom the OAuth authorise page signs in.
 */
class StubServer private constructor() {
    internal val lock = Any()
    private val loopback = InetAddress.getLoopbackAddress()
    private val http: HttpServer = bind(PORT_PROP) { HttpServer.create(it, 50) }
    private val proxy: ServerSocket = bind(PROXY_PROP) { ServerSocket().apply { reuseAddress = true; bind(it) } }
    @Volatile internal var stopped = false
    internal val twitter = Twitter(this)
    internal val others = Others(this)

    val port: Int get() = http.address.port
    val proxyPort: Int get() = proxy.localPort
    /** Base URL of the server itself, e.g. http://127.0.0.1:PORT (Twitter REST is under /1.1/, OAuth under /oauth/). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** On the port this JVM's previous server had, when free, so that configurations twitter4j cached stay right. */
    private fun <S> bind(prop: String, open: (InetSocketAddress) -> S): S =
        try { open(InetSocketAddress(loopback, System.getProperty(prop)?.toInt() ?: 0)) } catch (e: IOException) { open(InetSocketAddress(loopback, 0)) }

    private fun run(): StubServer {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
        thread(isDaemon = true, name = "stubserver-proxy") { while (!stopped) try { val s = proxy.accept(); thread(isDaemon = true) { tunnel(s) } } catch (e: IOException) {} }
        System.setProperty(PORT_PROP, "$port"); System.setProperty(PROXY_PROP, "$proxyPort")
        pointHere()
        return this
    }

    fun stop() {
        stopped = true
        twitter.closeStreams()
        proxy.close()
        http.stop(0)
    }

    /** twitter4j's properties (read by each new ConfigurationBuilder; TwitterFactory() caches the first), the JVM proxy and trust store. */
    fun pointHere() {
        val api = "$baseUrl/1.1/"
        mapOf("restBaseURL" to api, "streamBaseURL" to api, "userStreamBaseURL" to api, "siteStreamBaseURL" to api,
            "oauth.requestTokenURL" to "$baseUrl/oauth/request_token", "oauth.authorizationURL" to "$baseUrl/oauth/authorize",
            "oauth.accessTokenURL" to "$baseUrl/oauth/access_token", "oauth.authenticationURL" to "$baseUrl/oauth/authenticate",
            "oauth2.tokenURL" to "$baseUrl/oauth2/token", "oauth2.invalidateTokenURL" to "$baseUrl/oauth2/invalidate_token")
            .forEach { (k, v) -> System.setProperty("twitter4j.$k", v) }
        for (p in listOf("http", "https")) { System.setProperty("$p.proxyHost", "127.0.0.1"); System.setProperty("$p.proxyPort", "$proxyPort") }
        // This replaces the JVM's default CAs rather than adding to them, so only this certificate
        // is trusted; JSSE reads the setting when it first builds its default context.
        System.setProperty("javax.net.ssl.trustStore", keyStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    // ---- seeding (the run and the tests); the same operations as the API, so streams see them too ----

    fun addUser(screenName: String, name: String = screenName, description: String = "", id: Long? = null): Long =
        synchronized(lock) { twitter.newUser(screenName, name, description, id).id }
    fun userId(screenName: String): Long = synchronized(lock) { twitter.byName(screenName)!!.id }
    /** The user whom the OAuth authorise page signs in (default: the first user added). */
    fun signIn(userId: Long) = synchronized(lock) { twitter.signedIn = userId }
    fun accessToken(userId: Long): String = synchronized(lock) { twitter.user(userId).token }
    fun accessTokenSecret(userId: Long): String = synchronized(lock) { twitter.user(userId).secret }
    /** A tweet by [userId]; [photos] placeholder images, or [gif] an animated GIF; returns its id. */
    fun addTweet(userId: Long, text: String, inReplyTo: Long? = null, photos: Int = 0, gif: Boolean = false, quoted: Long? = null): Long =
        synchronized(lock) {
            val media = List(if (gif) 1 else photos) { twitter.newMedia(null, if (gif) "animated_gif" else "photo").id }
            twitter.post(twitter.user(userId), text, inReplyTo, media, quoted = quoted?.let { "https://twitter.com/x/status/$it" }).id
        }
    fun follow(userId: Long, targetId: Long) = synchronized(lock) { twitter.follow(twitter.user(userId), twitter.user(targetId)); Unit }
    fun like(userId: Long, tweetId: Long) = synchronized(lock) { twitter.like(twitter.user(userId), tweetId); Unit }
    fun retweet(userId: Long, tweetId: Long): Long = synchronized(lock) { twitter.retweet(twitter.user(userId), tweetId).id }
    fun block(userId: Long, targetId: Long) = synchronized(lock) { twitter.block(twitter.user(userId), twitter.user(targetId)) }
    fun addList(ownerId: Long, name: String, vararg members: Long): Long = synchronized(lock) {
        val l = twitter.newList(twitter.user(ownerId), name, "", true)
        members.forEach { twitter.addMember(l, twitter.user(it)) }
        l.id
    }
    fun addMessage(fromId: Long, toId: Long, text: String): Long =
        synchronized(lock) { twitter.sendDm(twitter.user(fromId), toId, text, null).id }
    /** A page served at [url] (through the proxy) that the article parser reads. */
    fun addPage(url: String, html: String) = synchronized(lock) { others.pages[url.substringAfter("://").substringBefore('#')] = html }
    /** A GIF the GIF search service knows; [title] is what search matches. */
    fun addGif(title: String): String = synchronized(lock) { others.addGif(title) }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val r = Req(ex)
            if (r.path.endsWith("/user.json")) return twitter.stream(r)
            val res = try {
                synchronized(lock) { if (r.path.startsWith("/1.1/") || r.path.startsWith("/oauth")) twitter.handle(r) else others.handle(r) }
            } catch (e: ApiError) {
                Res(e.status, js(mapOf("errors" to listOf(mapOf("code" to e.code, "message" to e.message)))))
            }
            ex.responseHeaders.add("Content-Type", res.type)
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            if (res.body.isNotEmpty()) ex.responseBody.write(res.body)
        } catch (e: Exception) {
            if (e !is IOException) e.printStackTrace()
            try { ex.sendResponseHeaders(500, -1) } catch (ignored: Exception) {}
        } finally {
            ex.close()
        }
    }

    // ---- the proxy: plain requests and CONNECT tunnels both end at the HTTP server ----

    private fun tunnel(client: Socket) {
        var from: Socket = client
        val to = Socket(loopback, port)
        try {
            val head = readHead(client.getInputStream()) ?: return
            if (head.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                // Unlike the real hosts, TLS here uses one self-signed certificate naming only
                // HOSTS, trusted only through the trust store that pointHere sets; a host left out
                // of HOSTS fails hostname checks.
                from = (tls.socketFactory.createSocket(client, null, client.port, true) as SSLSocket).apply { useClientMode = false }
            } else {
                to.getOutputStream().write(head.toByteArray(Charsets.ISO_8859_1))
            }
            val a = from
            thread(isDaemon = true) { pipe(a.getInputStream(), to.getOutputStream(), a, to) }
            pipe(to.getInputStream(), from.getOutputStream(), from, to)
        } catch (e: IOException) {
            from.close(); to.close()
        }
    }

    private fun readHead(i: InputStream): String? {
        val b = StringBuilder()
        while (!b.endsWith("\r\n\r\n")) { val c = i.read(); if (c < 0) return null; b.append(c.toChar()) }
        return b.toString()
    }

    private fun pipe(i: InputStream, o: OutputStream, a: Socket, b: Socket) {
        try { i.copyTo(o) } catch (e: IOException) {} finally { a.close(); b.close() }
    }

    private val keyStore: File by lazy {
        val f = File(System.getProperty("java.io.tmpdir"), "stubserver-${HOSTS.hashCode().toUInt()}.p12")
        if (!f.exists()) {
            val tmp = File.createTempFile("stubserver", ".p12", f.parentFile).apply { delete() }
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubserver",
                "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" }, "-keystore", tmp.path, "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
            p.inputStream.readBytes()
            check(p.waitFor() == 0) { "keytool failed" }
            tmp.renameTo(f)
        }
        f
    }

    private val tls: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASS.toCharArray()) } }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }.keyManagers, null, null)
        }
    }

    companion object {
        private const val PORT_PROP = "stubserver.port"
        private const val PROXY_PROP = "stubserver.proxyPort"
        private const val PASS = "stubserver"
        /** The https hosts the app's code and this server's answers name. */
        private val HOSTS = listOf("api.twitter.com", "upload.twitter.com", "twitter.com", "ton.twitter.com", "*.twimg.com",
            "api.tweetmarker.net", "api.giphy.com", "*.giphy.com", "mercury.postlight.com", "api.flickr.com",
            "*.staticflickr.com", "api.vineapp.com", "*.cdn.vine.co", "img.youtube.com", "example.com", "*.example.com")

        /** Starts a server on a free port (the port of this JVM's previous server if free) and points the clients at it. */
        @JvmStatic fun start(): StubServer = StubServer().run()
    }
}

internal class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

internal class Res(val status: Int, val body: ByteArray, val type: String = "application/json;charset=utf-8") {
    constructor(status: Int, text: String, type: String = "application/json;charset=utf-8") : this(status, text.toByteArray(), type)
}

/** A request: query, form and multipart parameters in one map, files apart, and the OAuth header's fields. */
internal class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
    val path: String = ex.requestURI.path
    val body: ByteArray = ex.requestBody.readBytes()
    val params = HashMap<String, String>()
    val files = HashMap<String, ByteArray>()
    val oauth: Map<String, String> = Regex("(\\w+)=\"([^\"]*)\"").findAll(ex.requestHeaders.getFirst("Authorization") ?: "")
        .associate { it.groupValues[1] to dec(it.groupValues[2]) }

    init {
        form(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) form(String(body))
        if (type.startsWith("multipart/")) multipart(type.substringAfter("boundary=").trim('"'))
    }

    private fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach { params[dec(it.substringBefore('='))] = dec(it.substringAfter('=', "")) }

    private fun multipart(boundary: String) {
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val cut = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = part.substring(0, cut)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val data = part.substring(cut + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in head) files[name] = data else params[name] = String(data)
        }
    }

    fun p(name: String): String? = params[name]
    fun long(name: String): Long? = params[name]?.toLongOrNull()
    fun int(name: String): Int? = params[name]?.toIntOrNull()
    fun flag(name: String): Boolean = params[name].let { it == "true" || it == "1" || it == "t" }
}

internal fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

/** JSON text of maps, iterables, strings, numbers, booleans and null. */
internal fun js(v: Any?): String = when (v) {
    null -> "null"
    is String -> buildString {
        append('"')
        for (c in v) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }
    is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { js(it.key.toString()) + ":" + js(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { js(it) }
    else -> js(v.toString())
}
