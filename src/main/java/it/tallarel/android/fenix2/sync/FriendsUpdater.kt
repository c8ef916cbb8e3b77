/*
 * Pulls the account's friend and follower ids from Twitter page by page, resolves them to full
 * users in batches of at most 100, and writes them to the users store under the client's account
 * id. update runs the friends pass, then the followers pass. Each pass is wrapped on its own, so a
 * TwitterException in one is logged and the other still runs.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.UsersStore
import timber.log.Timber
import twitter4j.TwitterException

class FriendsUpdater(
        private val twitterClient: TwitterClient,
        private val usersStore: UsersStore) {

    fun update() {
        try {
            updateFriends()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update friends")
        }
        try {
            updateFollowers()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update followers")
        }
    }

    private fun updateFriends() {
        val step = 100

        var nextCursor = TwitterClient.INITIAL_CURSOR
        var friendsCount = 0
        // Cursor loop: the count is checked only after a whole page, so it can pass 10000. A next
        // cursor of 0 or less ends paging.
        do {
            val ids = twitterClient.getFriendsIds(nextCursor)
            friendsCount += ids.iDs.size
            // Walks the page in slices of step ids; with 250 ids the slices are 0..99, 100..199
            // and 200..249.
            for (i in 0 until ids.iDs.size step step) {
                //end is exclusive
                val endPos = Math.min(ids.iDs.size, i + step)
                val currentSet = ids.iDs.sliceArray(i until endPos)
                val entries = twitterClient.lookupUsers(currentSet).map { User.from(it, isFollowed = true) }
                usersStore.addFriends(twitterClient.account.id, entries)
            }
            nextCursor = ids.nextCursor
        } while (friendsCount < 10000 && nextCursor > 0)
    }

    private fun updateFollowers() {
        val step = 100

        var nextCursor = TwitterClient.INITIAL_CURSOR
        var followersCount = 0
        do {
            val ids = twitterClient.getFollowersIds(nextCursor)
            followersCount += ids.iDs.size
            for (i in 0 until ids.iDs.size step step) {
                //end is exclusive
                val endPos = Math.min(ids.iDs.size, i + step)
                val currentSet = ids.iDs.sliceArray(i until endPos)
                // Same batching as the friends pass, but users are marked isFollower instead of
                // isFollowed.
                val entries = twitterClient.lookupUsers(currentSet).map { User.from(it, isFollower = true) }
                usersStore.addFriends(twitterClient.account.id, entries)
            }
            nextCursor = ids.nextCursor
        } while (followersCount < 10000 && nextCursor > 0)
    }

}
