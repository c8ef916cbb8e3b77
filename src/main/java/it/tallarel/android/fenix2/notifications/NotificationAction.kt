/*
 * Receives the broadcasts fired when a notification is tapped or dismissed, records which items
 * the user has seen, and opens the main screen for tap actions. The companion builds both pending
 * intents, which target this receiver with the account and extras attached. onReceive then copies
 * each last-notified id it finds into the account's sync status, before deciding whether to launch
 * MainActivity.
 */
package it.tallarel.android.fenix2.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account

class NotificationAction : BroadcastReceiver() {

  companion object {
    val ACTION_DISMISS = "action_dismiss"
    val ACTION_SHOW_INTERACTIONS = "action_show_interactions"
    val ACTION_SHOW_MENTIONS = "action_show_mentions"
    val ACTION_SHOW_MESSAGES = "action_show_messages"
    val ACTION_SHOW_COLUMN = "action_show_column"
    val ACTION_SHOW_FAVORITES = "action_show_favorites"
    val ACCOUNT = "account"
    val MENTION = "mention"
    val ACTIVITY = "activity"
    val MESSAGE = "message"
    val COLUMN_ID = "column_id"
    val COLUMN_TWEET = "column_tweet"
    val FAVORITES = "favorites"

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent. Dismiss and
     * show intents share a request code but differ by action, so they stay separate.
     */
    fun dismissIntent(context: Context, requestId: Int, account: Account, extras: Bundle? = null): PendingIntent? {
      val intent = Intent(context, NotificationAction::class.java)
      intent.action = ACTION_DISMISS
      intent.putExtra(NotificationAction.ACCOUNT, account)
      intent.putExtras(extras)
      return PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun showIntent(context: Context, action: String, requestId: Int, account: Account, extras: Bundle? = null): PendingIntent? {
      val intent = Intent(context, NotificationAction::class.java)
      intent.action = action
      intent.putExtra(ACCOUNT, account)
      intent.putExtras(extras)
      return PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
  }

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent == null) return
    // Without an account extra, nothing is recorded or opened.
    val account = intent.getParcelableExtra<Account>(ACCOUNT) ?: return
    val status = FenixApp.syncStatus.status(account)
    // Only keys present in the intent overwrite their marker, so a notification updates just the
    // kinds whose ids it carries.
    if (intent.hasExtra(MENTION)) status.lastNotifiedMention = intent.getLongExtra(MENTION, -1L)
    if (intent.hasExtra(ACTIVITY)) status.lastNotifiedActivity = intent.getLongExtra(ACTIVITY, -1L)
    if (intent.hasExtra(MESSAGE)) status.lastNotifiedMessage = intent.getLongExtra(MESSAGE, -1L)
    if (intent.hasExtra(FAVORITES)) status.lastNotifiedFavorite = intent.getLongExtra(FAVORITES, -1L)
    if (intent.hasExtra(COLUMN_ID)) {
      val columnId = intent.getLongExtra(COLUMN_ID, -1L)
      // A missing column id reads as -1 and is skipped, while a missing tweet id is passed on as
      // -1.
      if (columnId > 0) {
        val columnTweetId = intent.getLongExtra(COLUMN_TWEET, -1L)
        status.lastColumnNotification(columnId, columnTweetId)
      }
    }
    val action = intent.action
    if (action == ACTION_SHOW_COLUMN
      || action == ACTION_SHOW_INTERACTIONS
      || action == ACTION_SHOW_MENTIONS
      || action == ACTION_SHOW_MESSAGES || action == ACTION_SHOW_FAVORITES) {
      // Need to start the main activity
      val i = Intent(context, MainActivity::class.java)
      i.action = intent.action
      i.putExtra(MainActivity.SWITCH_ACCOUNT, account)
      // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TASK clears
      // the task the activity goes into before starting it.
      i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      if (intent.action == ACTION_SHOW_COLUMN) {
        i.putExtra(MainActivity.COLUMN_ID, intent.getLongExtra(NotificationAction.COLUMN_ID, -1L))
      }
      context.startActivity(i)
    }
  }

}
