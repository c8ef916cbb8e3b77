/*
 * Route that, when run, opens the YouTube entity's url through launchUrl with the given context.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.launchUrl

class YoutubeRoute(private val entity: MediaEntity.Youtube) : MediaEntityRoute() {
    override fun run(context: Context) = launchUrl(context, entity.url)
}
