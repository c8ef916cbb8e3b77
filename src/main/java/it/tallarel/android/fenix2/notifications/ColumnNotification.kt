/*
 * Builds the notification for new tweets in one account column, or returns null when the column's
 * notifications are off or nothing is newer than the last notified tweet. newColumnTweets reads
 * the last notified tweet from the sync status and loads the recent tweets after it. It then sets
 * up the intents and the builder fields both layouts share, and hands the builder to
 * singleNewTweet for one tweet or multipleNewTweets for several. The first tweet's id travels in
 * the intents' extras, and NotificationAction stores it back into the sync status when the
 * notification is opened or dismissed.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

class ColumnNotification (private val context: Context,
                          private val database: DatabaseModule,
                          private val settings: Settings,
                          private val syncStatus: SyncStatus) {

  /**
   * Returns a builder the caller still has to post. notificationId is also the request code of
   * both pending intents, so each notification id keeps its own pair.
   */
  fun newColumnTweets(notificationId: Int, account: Account, column: Column, accentColor: Int): Notification.Builder? {
    if (!settings.notifications(account).notifyColumn(column)) return null
    val accountSyncStatus = syncStatus.status(account)
    val lastNotifiedTweet = accountSyncStatus.lastColumnNotification(column)
    val recentTweets = database.tweetStore.getRecentTweets(column, lastNotifiedTweet)

    if (recentTweets.isEmpty()) return null

    val extras = Bundle()
    extras.putLong(NotificationAction.COLUMN_ID, column.id)
    // The first tweet's id becomes the new last-notified marker once the user opens or dismisses
    // this notification.
    recentTweets.firstOrNull()?.let { extras.putLong(NotificationAction.COLUMN_TWEET, it.id) }

    val dismissIntent = NotificationAction.dismissIntent(context, notificationId, account, extras)
    val showIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_COLUMN, notificationId, account, extras)

    // Auto-cancel removes the notification when tapped, and only-alert-once keeps later posts
    // under the same id from alerting again.
    val builder = Notification.Builder(context)
        .setDeleteIntent(dismissIntent)
        .setContentIntent(showIntent)
        .setAutoCancel(true)
        .setColor(accentColor)
        .setShowWhen(true)
        .setOnlyAlertOnce(true)
    // The "@screenName" subtext is set only on API 24 (N) and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setSubText("@${account.screenName}")
    }
    builder.extras.putLong(Notifications.EXTRA_ACCOUNT_ID, account.id)

    // A list of one tweet shows that tweet alone, while two or more, for example three, give an
    // inbox-style list of three lines.
    return if (recentTweets.size > 1) {
      multipleNewTweets(account, column, recentTweets, builder, accentColor)
    } else {
      val tweet = recentTweets[0]
      singleNewTweet(tweet, column, builder, accentColor)
    }
  }

  private fun singleNewTweet(tweet: Tweet, column: Column, builder: Notification.Builder,
                             accentColor: Int): Notification.Builder {
    val columnLabel = column.getLabel(context)
    val title = SpannableString(context.getString(R.string.column_user_tweeted, columnLabel, tweet.user.screenName))
    // Colors the first columnLabel.length characters with the accent color. INCLUSIVE_EXCLUSIVE
    // makes text inserted at the start take the color, but not text inserted at the end.
    title.setSpan(ForegroundColorSpan(accentColor), 0, columnLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

    builder.setSmallIcon(R.drawable.ic_fenix_notification)
        .setWhen(tweet.time.time)
        .setContentText(tweet.text)
        .setContentTitle(title)
        .setTicker(title)
    builder.extras.putString(Notifications.EXTRA_TYPE, Notifications.Type.COLUMN.name)
    builder.extras.putLong(Notifications.EXTRA_COLUMN_ID, column.id)
    // The Glide get call blocks the current thread until the avatar is ready. Any failure is
    // logged, and the notification is returned without a large icon.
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

  private fun multipleNewTweets(account: Account, column: Column, recentTweets: List<Tweet>, builder: Notification.Builder,
                                accentColor: Int): Notification.Builder {
    val columnLabel = column.getLabel(context)
    val title = SpannableString(
        context.getString(R.string.column_new_tweets, columnLabel))
    title.setSpan(ForegroundColorSpan(accentColor), 0, columnLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    val screenName = "@${account.screenName}"

    builder
        .setSmallIcon(R.drawable.ic_fenix_notification)
        .setContentTitle(title)
        .setContentText(screenName)
        .setTicker(title)
    builder.extras.putString(Notifications.EXTRA_TYPE, Notifications.Type.COLUMN.name)
    builder.extras.putLong(Notifications.EXTRA_COLUMN_ID, column.id)
    val style = Notification.InboxStyle()
    style
        .setBigContentTitle(title)
        .setSummaryText(screenName)
    // Each tweet becomes one line with the author's handle in bold, in the order the store
    // returned them.
    for (tweet in recentTweets) {
      val text = "<b>@${tweet.user.screenName}</b> ${tweet.text}"
      style.addLine(Html.fromHtml(text))
    }
    builder.setStyle(style)
    return builder
  }

}
