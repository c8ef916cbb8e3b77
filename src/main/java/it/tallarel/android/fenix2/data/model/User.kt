/*
 * Models a Twitter user as a Parcelable value holding profile, verification and
 * follow-relationship fields, and loads its profile image with Glide. The companion extension
 * builders create instances from a twitter4j user, optionally with a Friendship, or from a stored
 * Account.
 */
package it.tallarel.android.fenix2.data.model

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

import twitter4j.Friendship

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
     * Loads the full image into target, with a thumbnail request for the derived "_bigger" URL
     * shown first; for example ".../pic.jpg" yields ".../pic_bigger.jpg".
     */
    fun showProfileImage(context: Context, target: ImageView) {
        with(Glide.with(context)) {
            load(profileImageUrl)
                .thumbnail(load(profileImageThumbnail))
                .into(target)
        }
    }

    companion object {
        @JvmField val CREATOR = PaperParcelUser.CREATOR
    }
}

/**
 * When a Friendship is given, its values override the explicit flags: isFollowedBy fills
 * isFollower and isFollowing fills isFollowed.
 */
fun User.Companion.from(user: twitter4j.User,
                        friendship: Friendship? = null,
                        isFollowed: Boolean = false,
                        isFollower: Boolean = false) =
    User(user.id,
        user.name,
        user.screenName,
        user.originalProfileImageURLHttps,
        user.description,
        user.profileBannerIPadRetinaURL,
        user.isVerified,
        friendship?.isFollowedBy ?: isFollower,
        friendship?.isFollowing ?: isFollowed)

/**
 * The follow flags keep their false defaults.
 */
fun User.Companion.from(account: Account): User =
    User(account.id,
        account.name,
        account.screenName,
        account.profileImageUrl,
        account.description,
        account.backgroundUrl,
        account.isVerified)
