/*
 * Base holder for the media grid cells, binding (Tweet, MediaEntity) pairs and giving subclasses
 * one Glide request manager and one placeholder drawable, both taken from the item view's context.
 */
package it.tallarel.android.fenix2.user

import android.support.v4.content.ContextCompat
import android.view.View
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.MutableListAdapter
import kotlin.Pair

abstract class UserMediaViewHolder(itemView: View) : MutableListAdapter.ViewHolder<Pair<Tweet, MediaEntity>>(itemView) {
    protected val glide = Glide.with(itemView.context)
    protected val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)
}
