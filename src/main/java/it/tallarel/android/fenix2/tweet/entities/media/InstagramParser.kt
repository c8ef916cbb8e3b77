package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

// Matches post links such as instagram.com/p/<id>/
internal class InstagramParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val path = url.pathSegments
        // Hosts must match exactly; other subdomains are rejected.
        val isValidUrl = ("instagram.com" == host ||
                "www.instagram.com" == host ||
                "i.instagram.com" == host)
                && path != null && path.isNotEmpty() && "p" == path[0]

        // The thumbnail appends media/?size=l to the post link; url keeps the link unchanged.
        return if (isValidUrl) MediaEntity.Instagram(
                Uri.withAppendedPath(url, "media/?size=l").toString(),
                url.toString())
        else
            null
    }
}
