/*
 * Adapts a list of tweet and media pairs into previews. Video, GIF, YouTube and Vine media get a
 * video holder, and every other media type gets an image holder.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.MutableListAdapter

import kotlin.Pair

class UserMediaAdapter : MutableListAdapter<Pair<Tweet, MediaEntity>, UserMediaViewHolder>() {

    // The layout id doubles as the view type
    override fun getItemViewType(position: Int): Int {
        return when(get(position).second) {
            is MediaEntity.Video,
            is MediaEntity.Gif,
            is MediaEntity.Youtube,
            is MediaEntity.Vine ->
                R.layout.view_user_media_preview_video
            else ->
                R.layout.view_user_media_preview_image
        }
    }

    override fun rowLayout(viewType: Int): Int {
        // Returning the view type as the layout means each preview inflates the layout picked in
        // getItemViewType.
        return viewType
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): UserMediaViewHolder
            = when (viewType) {
        // Any other view type, which here can only be the image layout, gets an image holder.
        R.layout.view_user_media_preview_video ->
            UserVideoViewHolder(view)
        else ->
            UserImageViewHolder(view)
    }
}
