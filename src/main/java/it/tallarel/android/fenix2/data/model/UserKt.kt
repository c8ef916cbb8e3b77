package it.tallarel.android.fenix2.data.model

import twitter4j.Friendship

/**
 * When a friendship is given, its flags override isFollower and isFollowed.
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
 * The follow flags keep their false defaults here.
 */
fun User.Companion.from(account: Account): User =
    User(account.id,
        account.name,
        account.screenName,
        account.profileImageUrl,
        account.description,
        account.backgroundUrl,
        account.isVerified)
