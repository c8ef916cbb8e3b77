/*
 * Reads and writes per-column reading positions through the TweetMarker web service for one
 * account. getLastRead maps a column to a collection name, fetches that collection's last-read
 * entry and parses it into a Marker of id and update time. setLastRead gathers every column whose
 * read id is ahead of its marked id into one JSON object and posts it in a single request. Uploads
 * are authenticated by OAuth Echo: parameters signed for Twitter's verify_credentials endpoint
 * travel in headers so the service can check the account with Twitter. Both methods use OkHttp's
 * synchronous execute, so they block the calling thread.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column

import java.io.IOException
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import timber.log.Timber

import twitter4j.auth.OAuthAuthorization

class TweetMarker(private val account: Account, twitterClient: TwitterClient) {
    /**
     * Null when the client's authorization is not OAuth; setLastRead then sends the realm header
     * with no signed parameters.
     */
    private val authorization = twitterClient.getAuthorization() as? OAuthAuthorization

    private val client = OkHttpClient()

    fun getLastRead(column: Column): Marker? {
        // Columns with no collection id return null without any request; HTTP errors, a missing
        // collection key or bad JSON also end in null.
        return getCollectionId(column)?.let { collectionId ->
            val url = "https://api.tweetmarker.net/v2/lastread?collection=${URLEncoder.encode(collectionId, "UTF-8")}&username=${account.screenName}&api_key=$API_KEY"
            try {
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val result = JSONObject(response.body()?.string())
                    // The response object is keyed by collection name; no key means no stored
                    // position for this column.
                    if (result.has(collectionId)) {
                        val jsonObject = result.getJSONObject(collectionId)
                        return parseMarker(jsonObject)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Cannot get last read $column")
            }
            null
        }
    }

    fun setLastRead(columns: List<Column>): Boolean {
        Timber.d("Upload last read for $account")
        // Skip columns with no last read id, or whose marker is already at or past it
        val updatedColumns = columns.filter {
            val lastReadId = it.lastReadId
            val lastMarkedId = it.lastMarkedId
            // A null marked id keeps the column; marked 100 with read 120 is uploaded, marked 120
            // with read 120 is not.
            lastReadId != null && !(lastMarkedId != null && lastMarkedId >= lastReadId)
        }.mapNotNull {
            getCollectionId(it)?.let { collection ->
                " ${JSONObject.quote(collection)}: { \"id\": ${it.lastReadId} } "
            }
        }
        // Nothing to upload returns false without a request, so the caller does not touch the
        // stored markers.
        if (updatedColumns.isEmpty()) {
            return false
        }
        // Two fragments give a body like { "timeline": { "id": 120 } , "mentions": { "id": 90 } }.
        val marker = updatedColumns.joinToString(" ,", "{ ", " }")
        Timber.d("MARKER = $marker")
        val url = "https://api.tweetmarker.net/v2/lastread?username=${account.screenName}&api_key=$API_KEY"
        // The signature is made for a GET on verify_credentials, not for the tweetmarker URL,
        // because the service replays it against Twitter.
        val params = authorization?.generateOAuthSignatureHttpParams("GET", "https://api.twitter.com/1.1/account/verify_credentials.json") ?: emptyList()
        val auth = "OAuth realm=\"http://api.twitter.com/\"," + OAuthAuthorization.encodeParameters(params, ",", true)
        val request = Request.Builder()
                .url(url)
                .addHeader("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json")
                .addHeader("X-Verify-Credentials-Authorization", auth)
                .post(RequestBody.create(MediaType.parse("application/json"), marker))
                .build()
        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Timber.w("There was an error while uploading marker ${response.message()}")
            } else {
                Timber.d("Marker uploaded")
                // Only a successful status returns true; TweetMarkerService relies on this before
                // recording the marked ids.
                return true
            }
        } catch (e: IOException) {
            Timber.e(e, "There was an error while uploading marker")
        }
        return false
    }

    /**
     * A list column becomes "lists." plus its list id, for example lists.42; a search column uses
     * its raw query.
     */
    private fun getCollectionId(column: Column): String? = when (column.type) {
        Column.Type.TIMELINE -> "timeline"
        Column.Type.MENTIONS -> "mentions"
        Column.Type.LIKES -> "favorites"
        Column.Type.LIST -> "lists.${column.listId}"
        Column.Type.SEARCH -> column.query
        else -> null
    }

    private fun parseMarker(obj: JSONObject): Marker? {
        // Reading the id as a string and parsing it accepts both numeric and string ids; a missing
        // id gives an empty string and so null.
        val id = obj.optString("id").toLongOrNull()
        // Locale.US keeps English day and month names parsable whatever the device locale, for
        // dates like Wed Aug 27 13:08:45 +0000 2008.
        val dateFormat = SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US)
        val updateAt = try {
            dateFormat.parse(obj.optString("updated_at"))
        } catch (e: ParseException) {
            Timber.e(e, "Cannot parse updated marker date")
            null
        }
        // A missing or negative id, or an unparsable date, discards the whole marker.
        if (id == null || id < 0 || updateAt == null) return null
        return Marker(id, updateAt)
    }

    companion object {
        private const val API_KEY = "YOUR_TWEETMARKER_API_KEY"
    }

    data class Marker(val id: Long, val updated: Date)

}
