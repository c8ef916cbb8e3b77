/*
 * Supplies GifResult rows to a RecyclerView, inflating each row from the image-preview layout and
 * wrapping it in a GifViewHolder for binding.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class GifAdapter : MutableListAdapter<GifResult, GifViewHolder>() {
  override fun rowLayout(viewType: Int) = R.layout.view_user_media_preview_image

  override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): GifViewHolder {
    return GifViewHolder(view)
  }
}
