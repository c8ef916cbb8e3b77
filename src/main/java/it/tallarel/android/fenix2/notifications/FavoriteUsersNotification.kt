/*
 * Builds the notification for new tweets from the account's favorite users, following the same
 * path as the column notification but keyed by account instead of by column. newTweets returns
 * null when the setting is off or no tweet is newer than lastNotifiedFavorite. Otherwise it
 * prepares the intents and shared builder fields and delegates to singleNewTweet or
 * multipleNewTweets. The first recent tweet's id is sent under the FAVORITES extra, so
 * NotificationAction can store it as the new lastNotifiedFavorite.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

class FavoriteUsersNotification (private val context: Context,
                          private val database: DatabaseModule,
                          private val settings: Settings,
                          private val syncStatus: SyncStatus) {

  /**
   * Returns a builder still to be posted. notificationId is the request code for both the dismiss
   * and the show intent.
   */
  fun newTweets(notificationId: Int, account: Account, accentColor: Int): Notification.Builder? {
    if (!settings.notifications(account).notifyFavoriteUsers) return null
    val accountSyncStatus = syncStatus.status(account)
    val lastNotifiedTweet = accountSyncStatus.lastNotifiedFavorite
    val recentTweets = database.favoriteUsers.getRecentTweets(account.id, lastNotifiedTweet)

    if (recentTweets.isEmpty()) return null

    val extras = Bundle()
    recentTweets.firstOrNull()?.let { extras.putLong(NotificationAction.FAVORITES, it.id) }

    val dismissIntent = NotificationAction.dismissIntent(context, notificationId, account, extras)
    val showIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_FAVORITES, notificationId, account, extras)

    val builder = Notification.Builder(context)
        .setDeleteIntent(dismissIntent)
        .setContentIntent(showIntent)
        .setAutoCancel(true)
        .setColor(accentColor)
        .setShowWhen(true)
        .setOnlyAlertOnce(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setSubText("@${account.screenName}")
    }
    // Both helper methods put the account id again, so it is present whichever branch runs.
    builder.extras.putLong(Notifications.EXTRA_ACCOUNT_ID, account.id)

    // One recent tweet gets the single-tweet layout, and two or more get an inbox list with one
    // line for each tweet.
    return if (recentTweets.size > 1) {
      multipleNewTweets(account, recentTweets, builder)
    } else {
      val tweet = recentTweets[0]
      singleNewTweet(account, tweet, builder)
    }
  }

  private fun singleNewTweet(account: Account, tweet: Tweet, builder: Notification.Builder): Notification.Builder {
    // Unlike the column notification, this title has no colored span.
    val title = context.getString(R.string.user_tweeted, tweet.user.screenName)

    builder.setSmallIcon(R.drawable.ic_favorite)
        .setWhen(tweet.time.time)
        .setContentText(tweet.text)
        .setContentTitle(title)
        .setTicker(title)
    builder.extras.putString(Notifications.EXTRA_TYPE, Notifications.Type.FAVORITES.name)
    builder.extras.putLong(Notifications.EXTRA_ACCOUNT_ID, account.id)
    // The avatar load blocks the current thread. A failure only logs a warning and leaves the
    // notification without a large icon.
    try {
      val avatar = Glide.with(context).load(tweet.user.profileImageUrl)
          .asBitmap()
          .centerCrop()
          .into(512, 512)
          .get()
      builder.setLargeIcon(avatar)
    } catch (e: Exception) {
      Timber.w(e, "Cannot load profile image")
    }
    return builder
  }

  private fun multipleNewTweets(account: Account,
      recentTweets: List<Tweet>, builder: Notification.Builder): Notification.Builder {
    val title = context.getString(R.string.new_favorite_tweets)
    val screenName = "@${account.screenName}"

    builder
        .setSmallIcon(R.drawable.ic_favorite)
        .setContentTitle(title)
        .setContentText(screenName)
        .setTicker(title)
    builder.extras.putString(Notifications.EXTRA_TYPE, Notifications.Type.FAVORITES.name)
    builder.extras.putLong(Notifications.EXTRA_ACCOUNT_ID, account.id)
    val style = Notification.InboxStyle()
    style
        .setBigContentTitle(title)
        .setSummaryText(screenName)
    // Each line is the author's handle in bold followed by the tweet text, parsed as HTML.
    for (tweet in recentTweets) {
      val text = "<b>@${tweet.user.screenName}</b> ${tweet.text}"
      style.addLine(Html.fromHtml(text))
    }
    builder.setStyle(style)
    return builder
  }

}
