/*
 * Fetches new tweets from an account's favorite users, drops those that match the stored filters,
 * saves the rest and returns the id of the first saved tweet. Calls are throttled to one every 30
 * seconds per account through the shared sync status. The last sync time is written only after a
 * successful fetch, so an error leaves the throttle window unchanged.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.utils.plusSeconds
import it.tallarel.android.utils.now
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException
import java.util.Date

class FavoriteUsersUpdater(
    private val client: TwitterClient,
    private val favoriteUsers: FavoriteUsers,
    private val userStore: UsersStore,
    private val filters: Filters
) : Updater<Long>() {

  /**
   * This per-account status object also holds the timestamp that canSync reads.
   */
  private val accountSyncStatus = FenixApp.syncStatus.status(client.account)

  override fun update(): Result<Long> {
    when {
      !canSync() -> {
        Timber.d("Rate limiting favorite users update")
        // The result carries no id, so callers post no notification.
        return Updater.Result(null, Updater.Error.RateLimit())
      }
      else -> {
        Timber.d("Updating favorite users timeline ${client.account}")
        val newTweetId = try {
          val favoriteTimeline = getFavoriteTimeline()
          if (!favoriteTimeline.isEmpty()) {
            val filterMatchers = filters.getMatchersImmediate()
            val filtered = FilterMatcher.filter(favoriteTimeline, filterMatchers)
            // This runs inside the try, so a Twitter error raised while saving also returns an
            // error result.
            persistStatuses(filtered)
            // The id is that of the first status in the filtered list, which follows the order of
            // the favorite users, so it is not necessarily the newest tweet overall.
            if (filtered.isNotEmpty()) filtered[0].id else null
          } else {
            null
          }
        } catch (e: TwitterException) {
          Timber.e(e, "There was an error while updating favorite timeline")
          // Returning here skips the timestamp update, so the next call may retry at once.
          return Result(null, Updater.Error.TwitterError(e))
        }
        Timber.d("Favorite timeline updated ${client.account}")
        accountSyncStatus.lastFavoriteTimelineSync = Date()
        return Result(newTweetId)
      }
    }
  }

  /**
   * A null timestamp, meaning no earlier sync, allows the sync; a sync at time T blocks another
   * until T plus 30 seconds is before now.
   */
  private fun canSync(): Boolean = accountSyncStatus.lastFavoriteTimelineSync?.plusSeconds(30)?.before(now()) ?: true

  private fun getFavoriteTimeline(): List<Status> {
    val account = client.account
    val users = favoriteUsers.getImmediate(account.id)
    val sinceIds = favoriteUsers.getSinceIds(account.id)
    return users.map { favoriteUser ->
      val sinceId = sinceIds.firstOrNull { it.first == favoriteUser.id }?.second
      // Without a known since id only the latest 10 tweets are fetched
      when (sinceId) {
        null -> client.getUserStatuses(favoriteUser, true, 10)
        else -> client.getUserStatuses(favoriteUser, true, sinceId = sinceId)
      }
    }.flatten()
  }


  private fun persistStatuses(statuses: List<Status>) {
    favoriteUsers.newTransaction().use {
      userStore.addAll(client.account.id, statuses)
      favoriteUsers.addStatuses(client.account.id, statuses)
      // markSuccessful is reached only if both writes finish without throwing.
      it.markSuccessful()
    }
  }
}
