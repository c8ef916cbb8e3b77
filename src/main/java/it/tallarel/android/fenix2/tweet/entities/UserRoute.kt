/*
 * Opens the profile screen of a mentioned user, found by the entity's screen name.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.user.UserProfileActivity

internal class UserRoute(private val userMentionEntity: UserMentionEntity) : DisplayEntityRoute() {
    override fun run(context: Context) {
        UserProfileActivity.start(context, userMentionEntity.userScreenName)
    }

}
