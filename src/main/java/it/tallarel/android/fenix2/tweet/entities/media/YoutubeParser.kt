package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

internal class YoutubeParser : MediaParser() {

    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val path = url.path

        // youtu.be takes the id from the last path segment; the other hosts need exactly /watch
        // and a v parameter.
        val videoId = when (host) {
            "youtu.be" -> url.lastPathSegment
            "m.youtube.com" -> if ("/watch" == path) url.getQueryParameter("v") else null
            "youtube.com" -> if ("/watch" == path) url.getQueryParameter("v") else null
            "www.youtube.com" -> if ("/watch" == path) url.getQueryParameter("v") else null
            else -> null
        }

        return if (videoId != null)
            MediaEntity.Youtube(videoId, buildThumbUrl(videoId), url.toString())
        else
            null
    }

    /**
     * Built from the id alone, over http.
     */
    private fun buildThumbUrl(videoId: String) = "http://img.youtube.com/vi/$videoId/hqdefault.jpg"


}
