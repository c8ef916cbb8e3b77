/*
 * Stores sync timestamps and last-notified ids in the private SharedPreferences file "fenix2".
 * App-wide dates are delegated properties on SyncStatus itself. Per-account values live on Status,
 * which status(account) creates over the same preferences instance. Column notification ids use
 * keys built from both the column id and the account id.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.content.SharedPreferences

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column

import java.util.Date

class SyncStatus(context: Context) {
  private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
    "fenix2", Context.MODE_PRIVATE)

  var lastBackgroundSync: Date? by DatePreference(sharedPreferences)
  var lastBackgroundSettingsSync: Date? by DatePreference(sharedPreferences)
  var lastTrim: Date? by DatePreference(sharedPreferences)

  fun status(account: Account): Status {
    return Status(sharedPreferences, account)
  }

  class Status(private val sharedPreferences: SharedPreferences, account: Account)
    : AccountSettings(sharedPreferences, account) {

    var lastMentionSync: Date? by AccountDatePreference(sharedPreferences)
    var lastActivitySync: Date? by AccountDatePreference(sharedPreferences)
    var lastFavoriteTimelineSync: Date? by AccountDatePreference(sharedPreferences)

    var lastNotifiedActivity: Long by AccountLongPreference(sharedPreferences)
    var lastNotifiedMention: Long by AccountLongPreference(sharedPreferences)
    var lastNotifiedMessage: Long by AccountLongPreference(sharedPreferences)
    var lastNotifiedFavorite: Long by AccountLongPreference(sharedPreferences)

    /**
     * Returns -1 when nothing has been stored for this column and account pair.
     */
    fun lastColumnNotification(column: Column) = sharedPreferences.getLong("last_notified_${column.id}_${account.id}", -1L)

    /**
     * Uses the same key format as the getter, so column 5 and account 9 share "last_notified_5_9".
     * apply() writes in the background, while the in-memory value updates at once.
     */
    fun lastColumnNotification(columnId: Long, lastNotifiedTweetId: Long) {
      sharedPreferences.edit()
        .putLong("last_notified_${columnId}_${account.id}", lastNotifiedTweetId)
        .apply()
    }
  }
}
