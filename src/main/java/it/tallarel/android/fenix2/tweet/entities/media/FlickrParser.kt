package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

internal class FlickrParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val path = url.pathSegments

        if ("www.flickr.com" == host
                && path != null && path.size >= 3
                && path[0] == "photos") {
            val photoId = path[2]
            val photoUrl = "flickr://$photoId"
            return MediaEntity.Flickr(photoUrl, photoUrl)
        }

        return null
    }

}
