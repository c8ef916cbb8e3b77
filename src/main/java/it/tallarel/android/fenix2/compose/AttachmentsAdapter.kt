/*
 * Shows attachment strings in rows that all use one layout and an AttachmentViewHolder, and passes
 * each remove-button tap to onRemove with that row's position and string.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class AttachmentsAdapter(
        private val onRemove: (Int, String) -> Unit
) : MutableListAdapter<String, AttachmentViewHolder>() {

    override fun rowLayout(viewType: Int): Int {
        return R.layout.view_compose_attachment
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): AttachmentViewHolder {
        val holder = AttachmentViewHolder(view)
        holder.itemView.findViewById<View>(R.id.removeAttachment).setOnClickListener {
            // The position is read when the button is tapped, not when the holder is created, so
            // the index follows the row after earlier rows are removed.
            val position = holder.adapterPosition
            onRemove(position, get(position))
        }
        return holder
    }

}
