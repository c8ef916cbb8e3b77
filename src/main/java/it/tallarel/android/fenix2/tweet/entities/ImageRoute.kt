/*
 * Route for image-like media (plain, Flickr and Instagram, per routeEntity) that opens
 * ImageActivity with the entity, its tweet and the source view, which is null when none was given.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

internal class ImageRoute(private val entity: MediaEntity, private val tweet: Tweet, private val view: View?) : MediaEntityRoute() {
    override fun run(context: Context) {
        ImageActivity.start(context, entity, tweet, view)
    }

}
