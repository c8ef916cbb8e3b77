/*
 * Binds one tweet media item to an ImageView by loading its thumbnail with Glide, center-cropped
 * over the placeholder; Flickr media goes through FlickrLoader, and all other media load the
 * thumbnail URL directly.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.widget.ImageView

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

import kotlin.Pair

class UserImageViewHolder(itemView: View) : UserMediaViewHolder(itemView) {

    /**
     * The row layout's root must itself be an ImageView, or this cast throws.
     */
    val imageView: ImageView = itemView as ImageView

    override fun bindTo(value: Pair<Tweet, MediaEntity>) {
        val media = value.second
        val request = if (media is MediaEntity.Flickr)
            glide.using(FlickrLoader()).load(media.thumbUrl)
        else
            glide.load(media.thumbUrl)
        request
                .placeholder(placeholder)
                .centerCrop()
                .into(imageView)

    }
}
