package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

internal class VineParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val path = url.pathSegments
        val isValidUrl = "vine.co" == host && path != null && path.isNotEmpty() && "v" == path[0]
        return if (isValidUrl) {
            val expandedUrl = "vine://${url.lastPathSegment}"
            MediaEntity.Vine(expandedUrl, expandedUrl)
        } else {
            null
        }
    }
}
