/*
 * Lists recent pictures for the compose screen, using the same row layout for every view type and
 * wrapping each row in ComposeRecentPictureViewHolder.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeRecentPicturesAdapter(items: List<Uri>) : ListAdapter<Uri, ComposeRecentPictureViewHolder>(items) {
    override fun rowLayout(viewType: Int): Int {
        return R.layout.view_recent_picture
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ComposeRecentPictureViewHolder {
        return ComposeRecentPictureViewHolder(view)
    }

    /**
     * Clears the Glide request on the recycled ImageView so a pending load does not land in a row
     * now bound to another Uri.
     */
    override fun onViewRecycled(holder: ComposeRecentPictureViewHolder?) {
        super.onViewRecycled(holder)
        Glide.clear(holder?.itemView as ImageView)
    }
}
