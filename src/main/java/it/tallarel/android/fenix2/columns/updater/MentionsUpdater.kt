/*
 * Fetches the account's mentions from Twitter, drops those matched by mute filters, and stores the
 * rest with their users. update() reads a per-account last-sync time shared through
 * FenixApp.syncStatus, and within 30 seconds of the previous sync it returns a rate-limit error
 * without calling Twitter. getMentions pages backwards from the newest stored id, and
 * persistStatuses writes users and mentions in one transaction. The sync time is updated only
 * after the fetch succeeds.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException
import java.util.Date

class MentionsUpdater(
    private val client: TwitterClient,
    private val mentions: Mentions,
    private val userStore: UsersStore,
    private val filters: Filters) : Updater<Long>() {

  // Status by account
  private val accountSyncStatus = FenixApp.syncStatus.status(client.account)

  override fun update(): Result<Long> {
    if (!canSync()) {
      Timber.d("Rate limiting mentions update")
      return Result(error = Updater.Error.RateLimit())
    } else {
      Timber.d("Updating mentions ${client.account}")
      val mentions: List<Status>
      try {
        mentions = getMentions()
      } catch (twitterException: TwitterException) {
        Timber.e(twitterException, "There was an error while updating mentions")
        return Result(error = Updater.Error.TwitterError(twitterException))
      }
      var newestMentionId: Long? = null
      if (mentions.isNotEmpty()) {
        val muteFilters = filters.getMatchersImmediate()
        val filtered = FilterMatcher.filter(mentions, muteFilters)
        persistStatuses(filtered)
        // The first kept mention gives the returned id, and if every mention is muted the result
        // stays null.
        if (filtered.isNotEmpty()) newestMentionId = filtered[0].id
      }
      Timber.d("Mentions updated ${client.account}")
      accountSyncStatus.lastMentionSync = Date()
      return Result(newestMentionId)
    }
  }

  private fun canSync(): Boolean {
    val lastSync = accountSyncStatus.lastMentionSync
    // A sync 20 seconds after the last one is refused, while one 31 seconds after is allowed.
    return lastSync == null || lastSync.plusSeconds(30).compareTo(now()) < 0
  }

  private fun getMentions(): List<Status> {
    val maxTweetsPerUpdate = 1000
    val countPerRequest = 200
    var maxId: Long = -1
    val sinceId = mentions.getNewestTweetId(client.account.id) ?: -1L
    // 1000 / 200 allows at most 5 requests per update.
    var pages: Int = maxTweetsPerUpdate / countPerRequest
    val result = ArrayList<Status>()
    var page: List<Status>
    do {
      page = client.getMentions(countPerRequest, sinceId, maxId)
      result.addAll(page)
      // The next request asks for tweets up to this page's last id, and an empty page resets it to
      // -1.
      maxId = page.lastOrNull()?.id ?: -1
    } while (--pages > 0 && sinceId > 0 && page.isNotEmpty())
    return result
  }

  private fun persistStatuses(statuses: List<Status>) {
    mentions.newTransaction().use { transaction ->
      userStore.addAll(client.account.id, statuses)
      mentions.add(client.account.id, statuses)
      transaction.markSuccessful()
    }
  }

}
