/*
 * Binds the direct messages of one conversation to RecyclerView rows, with separate layouts for
 * sent and received messages. The adapter picks each row's layout from the message type. It
 * creates holders that all share one DmImageLoader built from the account. Long presses and clicks
 * on text entities go back out through the two callbacks it was given. Each holder's bindTo fills
 * in the styled text from buildStyledText, the relative time, the avatar and at most one media
 * thumbnail, and loads the images with Glide.
 */
package it.tallarel.android.fenix2.messages

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.crashlytics.android.Crashlytics

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.images.SimpleRequestListener
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

import timber.log.Timber

class ConversationAdapter(val account: Account,
                                  private val onMessageSelected: (DirectMessage) -> Unit,
                                  private val onEntityClick: (DisplayEntity) -> Unit)
    : MutableListAdapter<DirectMessage, ConversationAdapter.ViewHolder>() {
    /**
     * Built once per adapter and handed to every holder; only non-GIF thumbnails are fetched
     * through it.
     */
    private val dmImageLoader = DmImageLoader(account)

    /**
     * The layout resource id doubles as the view type, so rowLayout can return it unchanged; the
     * when covers both Type values, so every position gets a layout.
     */
    override fun getItemViewType(position: Int): Int = when (get(position).type) {
        DirectMessage.Type.SENT -> R.layout.view_message_sent
        DirectMessage.Type.RECEIVED -> R.layout.view_message_received
    }

    override fun rowLayout(viewType: Int): Int = viewType

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ViewHolder {
        val holder = ViewHolder(view, dmImageLoader, onEntityClick)
        // The position is read when the press happens, not when the holder is made, because one
        // holder is reused for different rows.
        holder.itemView.setOnLongClickListener {
            onMessageSelected(get(holder.adapterPosition))
            true
        }
        return holder
    }

    inner class ViewHolder(view: View, private val imageLoader: DmImageLoader,
                           private val onEntityClick: (DisplayEntity) -> Unit) :
            MutableListAdapter.ViewHolder<DirectMessage>(view) {
        /**
         * Resolved once per holder from the theme and passed to buildStyledText as the colour of
         * entity spans.
         */
        private val colorAccent = view.context.getStyledColor(R.attr.colorAccent)
        private val dateFormatter = RelativeDateFormatter()

        private val avatar = view.findViewById<ImageView>(R.id.avatar)
        private val text = view.findViewById<TextView>(R.id.text)
        private val time = view.findViewById<TextView>(R.id.time)
        private val attachment = view.findViewById<ImageView>(R.id.attachment)

        override fun bindTo(value: DirectMessage) {
            // A failure while styling logs the whole message to Crashlytics and is then rethrown,
            // so the bind still fails with the original exception.
            val styledText = try {
                buildStyledText(value, colorAccent, onEntityClick)
            } catch (e: Exception) {
                Crashlytics.log("STYLED TEXT ERROR = $value")
                throw e
            }
            // Text that is empty or only whitespace after styling hides the view, for example a
            // message whose only entity was replaced by blank display text.
            if (styledText.isBlank()) {
                text.gone()
            } else {
                text.visible()
                text.text = styledText
            }
            time.text = dateFormatter.format(value.time)
            // Sent messages show the signed-in account's picture and received ones show the
            // sender's picture.
            val avatarUrl = when (value.type) {
                DirectMessage.Type.SENT -> account.profileImageUrl
                else -> value.user.profileImageUrl
            }
            Glide.with(itemView.context)
                    .load(avatarUrl)
                    .into(avatar)
            // Only received rows get an avatar click listener, which opens the sender's profile.
            if (value.type == DirectMessage.Type.RECEIVED) {
                avatar.setOnClickListener {
                    UserProfileActivity.start(itemView.context, value.user)
                }
            }

            // Only the first media entity is shown. A null or empty list hides the attachment
            // view.
            val entity = value.mediaEntities?.firstOrNull()
            if (entity != null) {
                attachment.visible()
                attachment.setOnClickListener {
                    SingleImageActivity.start(itemView.context, entity, attachment)
                }
                // GIF thumbnails go through Glide's default loader with no disk cache setting of
                // their own. Other media use dmImageLoader and cache both source and transformed
                // images.
                if (entity is MediaEntity.Gif) {
                    Glide.with(itemView.context)
                            .load(entity.thumbUrl)
                            .centerCrop()
                            .listener(SimpleRequestListener(
                                    { _, _, _ -> false },
                                    { e, url, _ ->
                                        Timber.e(e, "Cannot load $url")
                                        false
                                    })
                            )
                            .into(attachment)
                } else {
                    Glide.with(itemView.context)
                            .using(imageLoader)
                            .load(entity.thumbUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .listener(SimpleRequestListener(
                                    { _, _, _ -> false },
                                    { e, model, _ ->
                                        Timber.e(e, "Cannot load $model")
                                        false
                                    })
                            )
                            .into(attachment)
                }

            } else {
                attachment.gone()
            }
        }
    }
}
