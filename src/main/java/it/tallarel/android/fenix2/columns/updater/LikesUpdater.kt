/*
 * Updates a likes column by replacing its stored contents with a fresh fetch of liked tweets, and
 * loads older likes on demand. It reuses the parent's 30-second throttle and persistStatuses but
 * skips filtering and the remote reading-marker check.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.now

import timber.log.Timber

import twitter4j.Status
import twitter4j.TwitterException

class LikesUpdater(
        column: Column,
        client: TwitterClient,
        tweetStore: TweetsStore,
        userStore: UsersStore,
        filters: Filters
) : ColumnUpdater(column, client, tweetStore, userStore, filters) {
    /**
     * Unlike the parent, only TwitterException is caught, so other exceptions propagate to the
     * caller.
     */
    override fun update(): Result<Long> {
        Timber.d("Updating column ${column}")

        if (!canSync()) {
            Timber.d("Rate limiting column update")
            return Result(error = Error.RateLimit())
        }

        val tweets = try {
            updateLikes()
        } catch (e: TwitterException) {
            Timber.e(e, "There was an error while updating column ${column}")
            return Result(error = Error.TwitterError(e))
        }

        // Clearing and refilling happen in one transaction, so stored likes no longer returned by
        // the API are removed.
        tweetStore.newTransaction().use {
            tweetStore.clearColumn(column)
            userStore.addAll(column.accountId, tweets)
            tweetStore.add(column.id, column.accountId, tweets)
            it.markSuccessful()
        }

        Timber.d("Column updated ${column}")
        FenixApp.database.columnStore.setLastUpdated(column.id, now())

        // Returns the id of the first fetched like, or null when there are none.
        return Result(result = tweets
                .firstOrNull()
                ?.id
        )
    }

    private fun updateLikes(): List<Status> {
        val maxTweetsPerUpdate = 1000
        val countPerRequest = 200

        // sinceId stays -1, so the loop condition fails after the first request and exactly one
        // page is fetched.
        val sinceId = -1L
        var maxId = -1L
        var pages = maxTweetsPerUpdate / countPerRequest

        var page: List<Status>
        val tweets = arrayListOf<Status>()

        do {
            page = client.getLikes(maxId = maxId)
            tweets.addAll(page)

            maxId = page.lastOrNull()?.id ?: -1
            pages -= 1

        } while (pages > 0 && sinceId > 0 && !page.isEmpty());

        return tweets
    }

    /**
     * Likes are persisted without running the filter matchers, unlike the parent's loadMore.
     */
    override fun loadMore(): Boolean {
        var tweets: List<Status>? = null

        // TODO Find a better detection on whether or not we've reached
        // the oldest tweet in the column
        val maxId = tweetStore.getOldestTweetId(column)

        try {
            // A TwitterException leaves tweets null, which makes this method return false.
            tweets = client.getLikes(maxId = maxId)
        } catch (ignore: TwitterException) {}

        if (tweets != null && !tweets.isEmpty()) {
            persistStatuses(tweets)
        }

        Timber.d("Loaded past tweets ${column}")
        return tweets != null && !tweets.isEmpty()
    }

}
