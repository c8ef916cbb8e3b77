/*
 * Opens VideoActivity for video media, which per routeEntity includes GIFs; the activity receives
 * only the entity, not the tweet.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.videos.VideoActivity

internal class VideoRoute(private val entity: MediaEntity.Video,
                 private val tweet: Tweet) : MediaEntityRoute() {
    override fun run(context: Context) {
        VideoActivity.start(context, entity)
    }

}
