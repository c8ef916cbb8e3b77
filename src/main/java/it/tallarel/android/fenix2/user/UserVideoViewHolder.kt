/*
 * Binds a tweet's video media to a grid cell. It loads the thumbnail center-cropped with a
 * placeholder and overlays a YouTube icon or a generic play icon.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.widget.ImageView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.VineLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class UserVideoViewHolder(itemView: View): UserMediaViewHolder(itemView) {
  val thumbView = itemView.findViewById(R.id.thumb) as ImageView
  private val overlay = itemView.findViewById(R.id.overlay) as ImageView

  override fun bindTo(value: Pair<Tweet, MediaEntity>) {
    val media = value.second

    // Vine thumbnails are loaded through VineLoader, and every other media kind loads thumbUrl
    // directly.
    val request = when(media) {
      is MediaEntity.Vine ->
        glide.using(VineLoader()).load(media.thumbUrl)
      else ->
        glide.load(media.thumbUrl)
    }

    request.placeholder(placeholder)
      .centerCrop().into(thumbView)

    val icon = if(media is MediaEntity.Youtube) R.drawable.ic_youtube else R.drawable.ic_play
    overlay.setImageResource(icon)
  }
}
