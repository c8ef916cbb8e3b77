/*
 * Binds one attachment row: its string is handed to Glide as the image source and shown
 * center-cropped in the row's image view, with a placeholder drawable until loading finishes.
 */
package it.tallarel.android.fenix2.compose

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class AttachmentViewHolder(view: View) : MutableListAdapter.ViewHolder<String>(view) {
    private val glide = Glide.with(itemView.context)
    private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)
    private val imageView: ImageView = itemView.findViewById(R.id.image)

    override fun bindTo(value: String) {
        glide.load(value).placeholder(placeholder).centerCrop().into(imageView)
    }

}
