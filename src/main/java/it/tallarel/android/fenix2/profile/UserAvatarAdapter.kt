/*
 * Binds a list of users to avatar rows whose root view is an ImageView, and each row shows its
 * user's profile image. With blurAvatars set, every new row is faded and turned gray once, when
 * its holder is created.
 */
package it.tallarel.android.fenix2.profile

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.ListAdapter

class UserAvatarAdapter(items: List<User>, private val blurAvatars: Boolean = false) :
        ListAdapter<User, UserAvatarAdapter.ViewHolder>(items) {
    // Grayscale filter applied to blurred avatars
    private val filter by lazy { ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }

    override fun rowLayout(viewType: Int) = R.layout.view_user_avatar_row

    override fun onCreateViewHolder(view: View, parent: ViewGroup?, viewType: Int): ViewHolder {
        if (blurAvatars) {
            (view as ImageView).apply {
                // Alpha 0.1 leaves the avatar at a tenth of its opacity, and the zero-saturation
                // filter turns it gray.
                alpha = .1f
                colorFilter = filter
            }
        }
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : ListAdapter.ViewHolder<User>(view) {
        override fun bindTo(value: User) {
            with(itemView.context) {
                value.showProfileImage(this, itemView as ImageView)
            }
        }
    }
}
