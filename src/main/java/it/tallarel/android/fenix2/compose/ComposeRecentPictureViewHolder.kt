/*
 * Shows one recent picture in a list row by loading its Uri with Glide into the row view,
 * center-cropped, with a placeholder drawable until the image arrives.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeRecentPictureViewHolder(itemView: View) : ListAdapter.ViewHolder<Uri>(itemView) {

    private val glide = Glide.with(itemView.context)
    private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)

    /**
     * The row view must be an ImageView; the cast fails otherwise.
     */
    override fun bindTo(entity: Uri) {
        val request = glide.load(entity)
                .placeholder(placeholder)
                .centerCrop()
        request.into(itemView as ImageView)
    }
}
