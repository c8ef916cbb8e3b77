/*
 * Builds and posts Android notifications for new direct messages, mentions, interactions, column
 * tweets and favourite-user tweets, with one slot per account and type, or per column. Each new*
 * method checks the account's settings and reads the last-notified marker from SyncStatus. It then
 * loads newer rows from DatabaseModule and fills a Notification.Builder, using a single-item
 * big-text layout or an inbox list. Column and favourite builders come from helper objects. Every
 * post passes through sendNotification, where registered listeners can suppress it before
 * vibration, sound and lights from Settings are applied. The companion computes the same ids
 * statically, so other code can cancel a slot without an instance.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

/**
 * The only mutable state kept here is the listener list, so listeners affect only the instance
 * they were added to.
 */
class Notifications(
        private val context: Context,
        private val database: DatabaseModule,
        private val settings: Settings,
        private val syncStatus: SyncStatus
) {

    /**
     * Static helpers let callers cancel notifications with only a Context, using ids computed
     * exactly as the posting methods compute them.
     */
    companion object {

        /**
         * The posting methods store the Type name under this key in the builder extras, so
         * listeners can read it from the built Notification.
         */
        const val EXTRA_TYPE = "it.tallarel.android.fenix2.type"

        /**
         * Stored as a Long holding the account id, next to EXTRA_TYPE, in every message, mention
         * and interaction notification.
         */
        const val EXTRA_ACCOUNT_ID = "it.tallarel.android.fenix2.account_id"

        const val EXTRA_COLUMN_ID = "it.tallarel.android.fenix2.column_id"

        /**
         * Base ids per notification type. Five times the account id is added to them, e.g.
         * MENTIONS_ID for account 7 gives 10035. Clearing must use the same base and account as
         * posting, or the cancel matches nothing.
         */
        private const val INTERACTIONS_ID = 9999

        private const val MENTIONS_ID = 10000

        private const val MESSAGES_ID = 10001

        /**
         * COLUMN_ID is used only with the three-argument notificationId, which negates the sum, so
         * column slots sit among negative ids.
         */
        private const val COLUMN_ID = 10002

        private const val FAVORITES_ID = 10003

        /**
         * Returns an account specific notification id by adding the [baseId] and five times the
         * account id.
         *
         * The base id is used to distinguish different notification types. The five base ids are
         * consecutive, so accounts whose ids differ by one still get different ids.
         *
         * @param baseId the base notification id
         * @param account the account
         *
         * @return the notification id for the given base id and the account
         */
        private fun notificationId(baseId: Int, account: Account) = baseId + 5 * account.id.toInt()

        /**
         * Returns a column specific notification id by subtracting the [baseId], the account id and the column id.
         *
         * The base id is used to distinguish different notification types.
         *
         * @param baseId the base notification id
         * @param account the account
         * @param column the column
         *
         * @return the notification id for the given base id, account and column
         */
        private fun notificationId(baseId: Int, account: Account, column: Column) = -baseId - account.id.toInt() - column.id.toInt()

        /**
         * Clear the message notifications for the given account.
         */
        fun clearMessages(context: Context, account: Account) {
            // For account id 2 this is 10001 + 10 = 10011, the same id newMessages posts under, so
            // the cancel removes that notification.
            val notificationId = notificationId(MESSAGES_ID, account)
            clear(context, notificationId)
        }

        /**
         * Clear the mentions notifications for the given account.
         */
        fun clearMentions(context: Context, account: Account) {
            // Matches newMention, which uses the same base and the account-only formula.
            val notificationId = notificationId(MENTIONS_ID, account)
            clear(context, notificationId)
        }

        /**
         * Clear interactions (activities) notifications for the given account.
         */
        fun clearInteractions(context: Context, account: Account) {
            // Matches newInteraction, which uses INTERACTIONS_ID with the account-only formula.
            val notificationId = notificationId(INTERACTIONS_ID, account)
            clear(context, notificationId)
        }

        /**
         * Clear column notifications for the given account and column.
         */
        fun clearColumnNotifications(context: Context, account: Account, column: Column) {
            // Uses the negated formula: account 7 with column 3 gives -10002 - 7 - 3 = -10012, the
            // id newColumnTweets posts under for that pair.
            val notificationId = notificationId(COLUMN_ID, account, column)
            clear(context, notificationId)
        }

        /**
         * Clear favorites notifications for the given account.
         */
        fun clearFavorites(context: Context, account: Account) {
            // Matches newFavoriteTweets, which uses FAVORITES_ID with the account-only formula.
            val notificationId = notificationId(FAVORITES_ID, account)
            clear(context, notificationId)
        }

        /**
         * Cancels the notification with the given id.
         */
        private fun clear(context: Context, id: Int) {
            // The service is looked up on every call because the companion holds no context.
            // Cancelling an id with nothing showing has no effect.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(id)
        }

    }

    /**
     * The posting methods store name() of these constants under EXTRA_TYPE, so renaming a constant
     * changes the string that listeners read.
     */
    enum class Type {
        INTERACTIONS, MENTIONS, MESSAGE, COLUMN, FAVORITES
    }

    /**
     * Parsed once and passed to every builder, including the column and favourite helpers, as the
     * notification colour.
     */
    private val accentColor = Color.parseColor("#e53935")

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each listener gets the built notification and returns true to suppress it. map calls every
     * listener before any result is checked, so all of them run even after one returns true.
     */
    private val listeners = mutableListOf<(Notification) -> Boolean>()

    /**
     * A null builder from this helper makes newColumnTweets post nothing; settings and data checks
     * for columns happen there.
     */
    private val columnNotifications = ColumnNotification(context, database, settings, syncStatus)

    /**
     * As with columns, a null builder from this helper means newFavoriteTweets posts nothing.
     */
    private val favoriteNotifications = FavoriteUsersNotification(context, database, settings, syncStatus)

    /**
     * Listeners are kept in registration order, and sendNotification calls them in that order.
     */
    fun addListener(listener: (Notification) -> Boolean) {
        listeners += listener
    }

    /**
     * Removal works by equality, which for Kotlin lambdas means the same instance that was added.
     * A new lambda with the same body removes nothing.
     */
    fun removeListener(listener: (Notification) -> Boolean) {
        listeners -= listener
    }

    /**
     * Process a new column tweets and show a notification if needed.
     *
     * @param account the account for which the column belongs to
     * @param column the column for which the notification is to be processed
     */
    fun newColumnTweets(account: Account, column: Column) {
        // For non-negative account and column ids this is negative, so it never shares a slot with
        // the positive account-level ids.
        val notificationId = notificationId(COLUMN_ID, account, column)
        val builder = columnNotifications.newColumnTweets(notificationId, account, column, accentColor)
        if (builder != null) sendNotification(account, notificationId, builder)
    }

    /**
     * Process a new favorite tweets and show a notification if needed.
     *
     * @param account the account
     */
    fun newFavoriteTweets(account: Account) {
        val notificationId = notificationId(FAVORITES_ID, account)
        // Uses the account-only id, so favourite tweets for one account always replace the same
        // notification.
        val builder = favoriteNotifications.newTweets(notificationId, account, accentColor)
        if (builder != null) sendNotification(account, notificationId, builder)

    }

    /**
     * Process a new messages and show a notification if needed.
     *
     * @param account the account for which the message was received.
     */
    fun newMessages(account: Account) {
        // Returns before any database work when message notifications are off for this account.
        val notifications = settings.notifications(account)
        if (!notifications.notifyMessages) return

        val status = syncStatus.status(account)
        // A marker of zero or below fetches only the single newest message, so in that case the
        // notification shows at most one message.
        val mostRecentMessage = status.lastNotifiedMessage
        // The RECEIVED filter applies to both branches. If the newest row is a message the user
        // sent, the list ends up empty and nothing is posted.
        val recentMessages = if (mostRecentMessage > 0) {
            database.directMessages.getRecent(account.id, mostRecentMessage)
        } else {
            database.directMessages.getMostRecent(account.id)?.let { listOf(it) }.orEmpty()
        }.filter { it.type == DirectMessage.Type.RECEIVED }

        if (recentMessages.isEmpty()) return

        val notificationId = notificationId(MESSAGES_ID, account)
        val extras = Bundle()
        // Takes the first non-null id in the order the database returned. If there are no ids, the
        // MESSAGE extra is left out.
        val messageId = recentMessages.mapNotNull { it.id }.firstOrNull()
        if (messageId != null) extras.putLong(NotificationAction.MESSAGE, messageId)
        // Both intents carry the same extras and notification id, so their handler learns which
        // slot and message they refer to.
        val dismissIntent = NotificationAction.dismissIntent(context, notificationId, account, extras)
        val showMessagesIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_MESSAGES, notificationId, account, extras)

        // setOnlyAlertOnce lets a repost under the same id update a notification that is still
        // shown without alerting again. setAutoCancel removes the notification when it is tapped.
        val builder = Notification.Builder(context)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(showMessagesIntent)
                .setAutoCancel(true)
                .setColor(accentColor)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_message)
                .setOnlyAlertOnce(true)
        // The subtext holding the handle is set only on Android N and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setSubText("@${account.screenName}")
        // Written into the builder's extras, so the values travel in the built Notification that
        // listeners inspect.
        builder.extras.putString(EXTRA_TYPE, Type.MESSAGE.name)
        builder.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // Several messages get an inbox list with a count in the title. A single message gets big
        // text and the sender's avatar.
        if (recentMessages.size > 1) {
            // For example, three received messages give new_messages formatted with 3 as the
            // title, with the account handle as the content text.
            val title = context.getString(R.string.new_messages, recentMessages.size)
            val text = "@${account.screenName}"
            builder
                    .setSmallIcon(R.drawable.ic_message)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title)
            val style = Notification.InboxStyle()
                    .setBigContentTitle(title)
                    .setSummaryText(text)
            // Adds one line per message, with the sender's screen name bolded through HTML.
            recentMessages.forEach { message ->
                val line = "<b>@${message.user.screenName}</b> ${message.text}"
                style.addLine(Html.fromHtml(line))
            }
            builder.setStyle(style)
        } else {
            // The list holds at least one element here because the empty case returned earlier.
            val message = recentMessages[0]
            val title = context.getString(R.string.new_message_by, message.user.screenName)
            // setWhen uses the message's own time in milliseconds, so the shown timestamp is when
            // it was sent.
            builder
                    .setWhen(message.time.time)
                    .setContentText(message.text)
                    .setContentTitle(title)
                    .setStyle(Notification.BigTextStyle().bigText(message.text))
                    .setTicker(title)

            try {
                // get() blocks until Glide yields a 512x512 centre-cropped bitmap, so this method
                // waits on the load. Any exception is logged and the notification goes out without
                // a large icon.
                val image = Glide.with(context)
                        .load(message.user.profileImageUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(512, 512)
                        .get()
                builder.setLargeIcon(image)
            } catch (e: Exception) {
                Timber.w(e, "Cannot load profile image")
            }
        }
        // Both layouts reach this call, which runs the listener check and applies alert settings.
        sendNotification(account, notificationId, builder)
    }

    /**
     * Process a new mention and show a notification if needed.
     *
     * @param account the account for which the mention was received.
     */
    fun newMention(account: Account) {
        // Follows the same flow as newMessages, but with no type filter. EXTRA_TYPE is written by
        // the layout helper chosen below rather than here.
        val notifications = settings.notifications(account)
        if (!notifications.notifyMentions) return

        val status = syncStatus.status(account)
        val lastNotifiedId = status.lastNotifiedMention
        // A marker of zero or below fetches only the newest mention.
        val recentMentions = if (lastNotifiedId > 0) {
            database.mentions.getRecent(account.id, lastNotifiedId)
        } else {
            database.mentions.getMostRecent(account.id)?.let { listOf(it) }.orEmpty()
        }
        if (recentMentions.isEmpty()) return

        val notificationId = notificationId(MENTIONS_ID, account)
        val extras = Bundle()
        // The first non-null id goes into the MENTION extra shared by both intents.
        val mentionId = recentMentions.mapNotNull { it.id }.firstOrNull()
        if (mentionId != null) extras.putLong(NotificationAction.MENTION, mentionId)
        val dismissIntent = NotificationAction.dismissIntent(context, notificationId, account, extras)
        val showMentionsIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_MENTIONS, notificationId, account, extras)
        val builder = Notification.Builder(context)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(showMentionsIntent)
                .setAutoCancel(true)
                .setColor(accentColor)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setSubText("@${account.screenName}")
        builder.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // A single mention gets the author's avatar and big text. Several mentions get an inbox
        // list with a count in the title.
        if (recentMentions.size > 1) {
            notifyMentions(account, recentMentions, builder)
        } else {
            val tweet = recentMentions[0]
            notifyMention(tweet, builder)
        }
        sendNotification(account, notificationId, builder)
    }

    /**
     * Fills the builder for two or more mentions: a count title, the account handle as text, and
     * one bolded line per mention.
     */
    private fun notifyMentions(account: Account, recentMentions: List<Tweet>, builder: Notification.Builder) {
        val title = context.getString(R.string.new_mentions, recentMentions.size)
        val text = "@${account.screenName}"
        builder
                .setSmallIcon(R.drawable.ic_mention)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
        // Both mention layouts set the same Type, so listeners cannot tell a single mention from
        // several by type.
        builder.extras.putString(EXTRA_TYPE, Type.MENTIONS.name)
        val style = Notification.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(text)
        recentMentions.forEach { mention ->
            val line = "<b>@${mention.user.screenName}</b> ${mention.text}"
            style.addLine(Html.fromHtml(line))
        }
        builder.setStyle(style)
    }

    /**
     * The title names the author, and BigTextStyle holds the full text so the expanded view is not
     * cut to one line.
     */
    private fun notifyMention(mention: Tweet, builder: Notification.Builder) {
        val title = context.getString(R.string.mentioned_by, mention.user.screenName)
        builder
                .setSmallIcon(R.drawable.ic_compose_mention)
                .setWhen(mention.time.time)
                .setContentText(mention.text)
                .setContentTitle(title)
                .setStyle(Notification.BigTextStyle().bigText(mention.text))
                .setTicker(title)
        builder.extras.putString(EXTRA_TYPE, Type.MENTIONS.name)

        // Same blocking avatar load as in newMessages; a failure only drops the large icon.
        try {
            val image = Glide.with(context)
                    .load(mention.user.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(512, 512)
                    .get()
            builder.setLargeIcon(image)
        } catch (e: Exception) {
            Timber.w(e, "Cannot load profile image")
        }
    }

    /**
     * Process a new interaction (activity) and show a notification if needed.
     *
     * @param account the account for which the interaction was received.
     */
    fun newInteraction(account: Account) {
        val notifications = settings.notifications(account)
        // Governed by the notifyActivity setting, not by a separate interactions flag.
        if (!notifications.notifyActivity) return

        val status = syncStatus.status(account)
        val lastNotifiedId = status.lastNotifiedActivity
        // A marker of zero or below fetches only the newest activity, so the single-item layout is
        // used.
        val recentInteractions = if (lastNotifiedId > 0) {
            database.activities.getRecent(account.id, lastNotifiedId)
        } else {
            database.activities.getMostRecent(account.id)?.let { listOf(it) }.orEmpty()
        }
        if (recentInteractions.isEmpty()) return

        // INTERACTIONS_ID is the lowest base, so for account 0 this slot is 9999.
        val notificationId = notificationId(INTERACTIONS_ID, account)
        val extras = Bundle()
        val activityId = recentInteractions.mapNotNull { it.id }.firstOrNull()
        // The first non-null activity id goes into the ACTIVITY extra on both intents.
        if (activityId != null) extras.putLong(NotificationAction.ACTIVITY, activityId)
        val dismissIntent = NotificationAction.dismissIntent(context, notificationId, account, extras)
        val showInteractionsIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_INTERACTIONS, notificationId, account, extras)

        val builder = Notification.Builder(context)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(showInteractionsIntent)
                .setAutoCancel(true)
                .setColor(accentColor)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setSubText("@${account.screenName}")
        builder.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // Two or more activities are listed line by line. A single one gets an icon and title
        // chosen by its type.
        if (recentInteractions.size > 1) {
            notifyInteractions(account, recentInteractions, builder)
        } else {
            val interaction = recentInteractions[0]
            notifyActivity(interaction, builder)
        }
        sendNotification(account, notificationId, builder)
    }

    /**
     * Each line bolds the source handle with the action. FOLLOW lines add no activity text.
     */
    private fun notifyInteractions(account: Account, recentInteractions: List<Activity>, builder: Notification.Builder) {
        val title = context.getString(R.string.new_interactions, recentInteractions.size)
        val text = "@${account.screenName}"
        builder
                .setSmallIcon(R.drawable.ic_fenix_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
        builder.extras.putString(EXTRA_TYPE, Type.INTERACTIONS.name)
        val style = Notification.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(text)
        recentInteractions.forEach { activity ->
            val sourceHandle = activity.source.screenName
            // The when covers every Activity.Type with no else branch, so adding an enum constant
            // stops this from compiling until it gets a line.
            val line = when (activity.type) {
                Activity.Type.LIKE -> "<b>@$sourceHandle liked</b> ${activity.text}"
                Activity.Type.RETWEET -> "<b>@$sourceHandle retweeted</b> ${activity.text}"
                Activity.Type.FOLLOW -> "<b>@$sourceHandle follows you</b>"
            }
            style.addLine(Html.fromHtml(line))
        }
        builder.setStyle(style)
    }

    /**
     * Picks the icon and title by activity type. FOLLOW sets no content text, so only the title
     * shows.
     */
    private fun notifyActivity(activity: Activity, builder: Notification.Builder) {
        val sourceHandle = activity.source.screenName
        // Uses the activity's own time, so the timestamp reflects when it happened rather than
        // when it was posted.
        builder.setWhen(activity.time.time)
        val title = when (activity.type) {
            Activity.Type.LIKE -> {
                builder
                        .setSmallIcon(R.drawable.ic_like)
                        .setContentText(activity.text)
                context.getString(R.string.like_by, sourceHandle)
            }
            Activity.Type.RETWEET -> {
                builder
                        .setSmallIcon(R.drawable.ic_retweet)
                        .setContentText(activity.text)
                context.getString(R.string.retweet_by, sourceHandle)
            }
            Activity.Type.FOLLOW -> {
                builder.setSmallIcon(R.drawable.ic_follow)
                context.getString(R.string.followed_by, sourceHandle)
            }
        }
        builder
                .setContentTitle(title)
                .setTicker(title)

        // Loads the avatar of the user who acted, not the account owner's. A failure is logged and
        // the large icon is left unset.
        try {
            val image = Glide.with(context)
                    .load(activity.source.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(512, 512)
                    .get()
            builder.setLargeIcon(image)
        } catch (e: Exception) {
            Timber.w(e, "Cannot load profile image")
        }

        builder.extras.putString(EXTRA_TYPE, Type.INTERACTIONS.name)
    }

    /**
     * Listeners see a notification built before setExtras, so it lacks the account's vibration,
     * sound and light settings. If no listener returns true, those settings are applied and a
     * fresh build is posted.
     */
    private fun sendNotification(account: Account, id: Int, notification: Notification.Builder) {
        // notification listeners can prevent the notification to be shown
        val results = listeners.map { it(notification.build()) }
        // build() runs once per listener, so each listener gets its own Notification object.
        val eaten = results.any { it }
        // A suppressed post returns before setExtras, so the builder never receives the alert
        // settings.
        if (eaten) return

        setExtras(account, notification)
        // Posting with an id already in use replaces that notification, which is how repeated
        // calls update one slot.
        notificationManager.notify(id, notification.build())
    }

    /**
     * Per-account alert settings are read fresh from Settings on every post.
     */
    private fun setExtras(account: Account, builder: Notification.Builder) {
        val notifications = settings.notifications(account)
        // The pattern waits 200 ms, then vibrates for 200 ms.
        if (notifications.vibrate) builder.setVibrate(longArrayOf(200, 200))
        val ringtone = notifications.ringtone
        // A null ringtone leaves the sound unset on the builder.
        if (ringtone != null) {
            builder.setSound(Uri.parse(ringtone))
        }
        if (notifications.light) {
            // The hex literal exceeds the Int range, so Kotlin types it as a Long and toInt() is
            // needed. The light stays on for 1000 ms and off for 2000 ms.
            builder.setLights(0xffffaa00.toInt(), 1000, 2000)
        }
    }

}
