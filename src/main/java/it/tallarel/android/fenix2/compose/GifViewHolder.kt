/*
 * Binds one GifResult to an image cell. The row view is cast to ImageView, and Glide loads the
 * downsampled GIF into it, center-cropped, showing a placeholder until it arrives.
 */
package it.tallarel.android.fenix2.compose

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class GifViewHolder(itemView: View) : MutableListAdapter.ViewHolder<GifResult>(itemView) {
  /**
   * The Glide request manager and the placeholder drawable are created once per holder and reused
   * on every bind.
   */
  private val glide = Glide.with(itemView.context)
  private val placeholder = ContextCompat.getDrawable(itemView.context, R
      .drawable.image_placeholder)

  override fun bindTo(value: GifResult) {
    glide
        .load(value.downsized)
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .centerCrop()
        .placeholder(placeholder)
        .into(itemView as ImageView)
  }
}
