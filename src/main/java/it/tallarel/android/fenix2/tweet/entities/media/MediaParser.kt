/*
 * Contract for turning a link Uri into a MediaEntity, or null when the link is not recognised.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

internal abstract class MediaParser {
    abstract fun parse(url: Uri): MediaEntity?
}
