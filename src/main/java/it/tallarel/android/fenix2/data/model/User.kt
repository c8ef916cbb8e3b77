package it.tallarel.android.fenix2.data.model

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class User(val id: Long,
                val name: String,
                val screenName: String,
                val profileImageUrl: String,
                val description: String?,
                val backgroundImage: String?,
                val isVerified: Boolean,
                val isFollower: Boolean = false,
                val isFollowed: Boolean = false) : PaperParcelable {

    // Smaller "_bigger" variant of the profile image, shown while the full image loads
    @Transient
    val profileImageThumbnail =
        "${profileImageUrl.substringBeforeLast(".")}_bigger.${profileImageUrl.substringAfterLast(".")}"

    /**
     * The full-size image loads into the target, and the thumbnail request shows until it arrives.
     */
    fun showProfileImage(context: Context, target: ImageView) {
        // Both requests share the one request manager tied to this context.
        with(Glide.with(context)) {
            load(profileImageUrl)
                .thumbnail(load(profileImageThumbnail))
                .into(target)
        }
    }

    companion object {
        /**
         * Android's Parcelable contract needs this static CREATOR field.
         */
        @JvmField val CREATOR = PaperParcelUser.CREATOR
    }
}
