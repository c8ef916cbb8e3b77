/*
 * Looks up a Vine post through the Vine timeline API, using the host part of the post URL as the
 * short code, and returns either its thumbnail URL or its video URL. Each public call makes its
 * own blocking HTTP request.
 */
package it.tallarel.android.fenix2.api.vine

import android.net.Uri

import kotlin.Pair

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

fun getVineThumbUrl(vineUrl: String?): String? = getVineData(vineUrl)?.first

fun getVineStreamUrl(vineUrl: String?): String? = getVineData(vineUrl)?.second

/**
 * Returns the first record's thumbnail and video URLs as a pair, or null for a null URL or any
 * failure.
 */
private fun getVineData(vineUrl: String?): Pair<String, String>? {
    if (vineUrl == null) {
        return null
    }
    val shortCode = Uri.parse(vineUrl).host
    val url = "https://api.vineapp.com/timelines/posts/s/${shortCode}"

    try {
        val response = OkHttpClient().newCall(
                Request.Builder()
                        .url(url)
                        .build()
        ).execute().body()!!.string()

        if (response == null) {
            return null
        }

        val root = JSONObject(response)
        val data = root
                .getJSONObject("data")
                .getJSONArray("records")
                .getJSONObject(0)

        return Pair(data.getString("thumbnailUrl"), data.getString("videoUrl"))

    } catch (e: Exception) {
        Timber.e(e, "Cannot fetch VINE thumb")
        return null
    }
}
