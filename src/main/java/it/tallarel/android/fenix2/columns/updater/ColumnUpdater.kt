/*
 * Fetches new and older tweets for one column through the Twitter client, filters them and stores
 * them with their authors. update checks a 30-second throttle against the column's last-updated
 * time, pages through newer tweets, persists the filtered result, stamps the update time and, when
 * the setting is on, pulls the remote reading marker. loadMore makes a single request for tweets
 * older than the oldest stored one. create picks LikesUpdater for likes columns, which overrides
 * both entry points.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Column.Type
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds

import timber.log.Timber

import twitter4j.Status
import twitter4j.TwitterException

/**
 * The constructor is protected, so outside code gets instances only through create.
 */
open class ColumnUpdater protected constructor(
        protected val column: Column,
        protected val client: TwitterClient,
        protected val tweetStore: TweetsStore,
        protected val userStore: UsersStore,
        protected val filters: Filters
) : Updater<Long>() {
    companion object {
        fun create(
                column: Column,
                client: TwitterClient,
                tweetStore: TweetsStore,
                userStore: UsersStore,
                filters: Filters
        ): ColumnUpdater {
            // Only LIKES gets the subclass; the base update maps LIKES to an empty list, so a base
            // instance would never fetch likes on update.
            return when (column.type) {
                Type.LIKES -> LikesUpdater(column, client, tweetStore, userStore, filters)
                else -> ColumnUpdater(column, client, tweetStore, userStore, filters)
            }
        }
    }

    override fun update(): Result<Long> {
        Timber.d("Updating column ${column}")

        if (!canSync()) {
            Timber.d("Rate limiting column update")
            // A throttled call returns early, so the last-updated stamp is not touched.
            return Result(error = Error.RateLimit())
        }

        // The TwitterException clause comes first, so API failures become TwitterError and
        // anything else, including a null query or listId hitting !!, becomes GenericError.
        val tweets = try {
            when (column.type) {
                Type.TIMELINE ->
                    updateColumn { count, since, max ->
                        client.getHomeTimeline(count, since, max)
                    }
                Type.MENTIONS ->
                    updateColumn { count, since, max ->
                        client.getMentions(count, since, max)
                    }
                Type.SEARCH ->
                    updateColumn { count, since, max ->
                        client.searchStatuses(column.query!!, count, since, max)
                    }
                Type.LIST ->
                    updateColumn { count, since, max ->
                        client.getListStatuses(column.listId!!, count, since, max)
                    }
                else -> listOf()
            }
        } catch (e: TwitterException) {
            Timber.e(e, "There was an error while updating column ${column}")
            return Result(error = Error.TwitterError(e))
        } catch (e: Exception) {
            Timber.e(e, "There was an error while updating column ${column}")
            return Result(error = Error.GenericError(e))
        }

        // firstId is the id of the first tweet that survives filtering, so it is null both when
        // nothing was fetched and when filters removed everything.
        val firstId = if (!tweets.isEmpty()) {
            val matchers = filters.getMatchersImmediate()
            val filteredTweets = FilterMatcher.filter(tweets, matchers)
            persistStatuses(filteredTweets)
            filteredTweets.firstOrNull()?.id
        } else { null }

        Timber.d("Column updated ${column}")
        // The stamp is written even when no tweets came back, which restarts the 30-second
        // throttle in canSync.
        FenixApp.database.columnStore.setLastUpdated(column.id, now())

        if (FenixApp.settings.syncReadingPosition) {
            checkColumnRemoteMarker(client, column)
        }

        return Result(result = firstId)
    }

    protected fun canSync(): Boolean {
        val lastUpdate = FenixApp.database.columnStore.getLastUpdated(column.id)
        // For example, a column last updated at 12:00:00 can sync again only after 12:00:30; a
        // column never updated can always sync.
        return (lastUpdate == null || plusSeconds(lastUpdate, 30) < now())
    }

    open fun loadMore(): Boolean {
        Timber.d("Loading more for column = $column")

        // Only TwitterException is caught, and it turns the result into null, so other exceptions
        // propagate to the caller.
        val tweets = try {
            when (column.type) {
                Type.TIMELINE ->
                    loadPastTweets { maxId ->
                        client.getHomeTimeline(maxId = maxId)
                    }
                Type.MENTIONS ->
                    loadPastTweets { maxId ->
                        client.getMentions(maxId = maxId)
                    }
                Type.SEARCH ->
                    loadPastTweets { maxId ->
                        client.searchStatuses(column.query!!, maxId = maxId)
                    }
                Type.LIST ->
                    loadPastTweets { maxId ->
                        client.getListStatuses(column.listId!!, maxId = maxId)
                    }
                Type.LIKES ->
                    loadPastTweets { maxId ->
                        client.getLikes(maxId = maxId)
                    }
                else -> listOf()
            }
        } catch (ignore: TwitterException) { null }

        if (tweets != null && !tweets.isEmpty()) {
            val matchers = filters.getMatchersImmediate()
            val filteredTweets = FilterMatcher.filter(tweets, matchers)
            persistStatuses(filteredTweets)
        }

        Timber.d("Loaded past tweets ${column}")
        // The return value looks at the unfiltered list, so it is true even when filters dropped
        // every fetched tweet.
        return tweets != null && !tweets.isEmpty()
    }

    protected fun persistStatuses(statuses: List<Status>) {
        // Users and tweets are written inside one transaction, which is marked successful only
        // after both adds return.
        tweetStore.newTransaction().use {
            userStore.addAll(column.accountId, statuses)
            tweetStore.add(column.id, column.accountId, statuses)
            it.markSuccessful()
        }
    }

    /**
     * Fetches tweets newer than the newest stored one. More pages are
     * requested only when the column already holds tweets.
     */
    private fun updateColumn(
            update: (Int, Long?, Long?) -> List<Status>
    ): List<Status> {
        val maxTweetsPerUpdate = 1000
        val countPerRequest = 200

        // With no stored tweets sinceId is -1, and the loop below then stops after the first page.
        val sinceId: Long = tweetStore.getNewestTweetId(column) ?: -1
        var maxId = -1L
        // 1000 / 200 gives at most 5 requests of 200, so at most 1000 tweets per update.
        var pages = maxTweetsPerUpdate / countPerRequest

        var page: List<Status>
        val tweets = arrayListOf<Status>()
        do {
            page = update(countPerRequest, sinceId, maxId)
            tweets.addAll(page)

            // The next request is bounded by the last id of this page; an empty page resets maxId
            // to -1 but also ends the loop.
            maxId = page.lastOrNull()?.id ?: -1
            pages -= 1

        } while (pages > 0 && sinceId > 0 && !page.isEmpty());

        return tweets
    }

    /**
     * One request bounded by the oldest stored id; the client's default count applies since none
     * is passed.
     */
    private fun loadPastTweets(update: (Long?) -> List<Status>): List<Status> {
        // TODO Find a better detection on whether or not we've reached
        // the oldest tweet in the column
        val maxId = tweetStore.getOldestTweetId(column)
        return update(maxId)
    }
}

/**
 * Moves the local last-read position only forward: it is updated when there is none yet or the
 * remote marker id is strictly greater.
 */
fun checkColumnRemoteMarker(client: TwitterClient, column: Column) {
    val remoteMarker = client.tweetMarker.getLastRead(column)
    if (remoteMarker != null) {
        Timber.d("GOT MARKER $remoteMarker FOR COLUMN $column")
        if (column.lastReadId == null || remoteMarker.id > column.lastReadId) {
            Timber.d("Remote last read is more recent $remoteMarker $column")
            FenixApp.database.columnStore.updateLastRead(column, remoteMarker)
        }
    }
}
