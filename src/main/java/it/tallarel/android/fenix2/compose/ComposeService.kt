/*
 * Posts a status update to Twitter for one or more accounts on an IntentService worker thread,
 * either as one tweet per account or as a chain of segments where each one replies to the one
 * before. Callers use send or sendChain, which pack the update and the accounts into an Intent.
 * onHandleIntent unpacks them, shows a foreground progress notification, checks the network and
 * then hands off to tweet or tweetChain. On success the progress notification is removed. A
 * network failure or a TwitterException goes through onError, which may save a draft and post a
 * notification that reopens ComposeActivity when tapped. The NotificationManager is fetched in
 * onCreate and shared by all the notification helpers.
 */
package it.tallarel.android.fenix2.compose

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.isNetworkAvailable

import java.io.File

import timber.log.Timber

import twitter4j.TwitterException
import twitter4j.setExcludeReplyUserIds

class ComposeService : IntentService("compose") {

    /**
     * NOTIFICATION_ID serves as the progress and success notification id and as the PendingIntent
     * request code. Failures use ERROR_NOTIFICATION_ID, so cancelling the progress notification
     * leaves them visible.
     */
    companion object {
        private const val NOTIFICATION_ID = 99
        private const val ERROR_NOTIFICATION_ID = 100

        private const val ARG_STATUS = "arg_status"
        private const val ARG_CHAIN = "arg_chain"
        private const val ARG_ACCOUNTS = "arg_accounts"

        /**
         * Accounts travel as a typed array because the Intent stores a Parcelable array, and
         * onHandleIntent casts each element back to Account.
         */
        fun send(context: Context, accounts: List<Account>, statusUpdate: StatusUpdate) {
            val i = Intent(context, ComposeService::class.java)
            i.putExtra(ARG_STATUS, statusUpdate)
            i.putExtra(ARG_ACCOUNTS, accounts.toTypedArray())
            context.startService(i)
        }

        /**
         * Works like send but sets ARG_CHAIN, which makes onHandleIntent split the text into chain
         * segments.
         */
        fun sendChain(context: Context, accounts: List<Account>, statusUpdate: StatusUpdate) {
            val i = Intent(context, ComposeService::class.java)
            i.putExtra(ARG_CHAIN, true)
            i.putExtra(ARG_STATUS, statusUpdate)
            i.putExtra(ARG_ACCOUNTS, accounts.toTypedArray())
            context.startService(i)
        }
    }

    /**
     * Nullable because it is only assigned in onCreate, so every helper reaches it through safe
     * calls.
     */
    private var notifications: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // onStart runs before the network check, so the foreground notification appears even
            // when offline, and every outcome path then cancels it.
            onStart()

            val update = intent.getParcelableExtra<StatusUpdate>(ARG_STATUS)
            val accounts = intent.getParcelableArrayExtra(ARG_ACCOUNTS).map { it as Account }

            if (!isNetworkAvailable()) {
                // When offline nothing is posted, and onError's default saveDraft keeps the update
                // as a draft.
                onNetworkError(update)
            } else if (intent.getBooleanExtra(ARG_CHAIN, false)) {
                tweetChain(accounts, update)
            } else {
                tweet(accounts, update)
            }
        }
    }

    private fun tweet(accounts: List<Account>, update: StatusUpdate) {
        try {
            // Accounts post in list order. A TwitterException on one account stops the rest and
            // skips onFinished, even though earlier accounts may already have posted.
            accounts.forEach { tweet(it, update) }
            onFinished()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot post tweet")
            onTwitterError(e, update)
        }
    }

    private fun tweetChain(accounts: List<Account>, update: StatusUpdate) {
        // The text is split once before the loop, so every account posts the same segments.
        val segments = TweetStorm.splitWithIndicator(update)
        try {
            accounts.forEach { tweet(it, update, segments) }
            onFinished()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot post tweet")
            onTwitterError(e, update)
        }
    }

    private fun tweet(account: Account, update: StatusUpdate) {
        val client = TwitterClient(account, FenixApp.settings.twitterKey)
        Timber.d("Status update for account @${account.screenName}")
        val request = twitter4j.StatusUpdate(update.text).apply {
            // -1 means the tweet is not a reply, and reply metadata is only auto-populated when
            // there is a reply target.
            inReplyToStatusId = update.inReplyToStatus?.id ?: -1
            setAutoPopulateReplyMetadata(update.inReplyToStatus != null)

            if (update.excludeRecipients.isNotEmpty()) {
                setExcludeReplyUserIds(*update.excludeRecipients.map { it.id }.toLongArray())
            }

            // Each attachment path is uploaded synchronously through this account's client, and
            // the returned media ids go on the request. Because this method runs once per account,
            // the uploads repeat for every account.
            setMediaIds(*update.attachments
                    .map {
                        Timber.d("Uploading media $it")
                        client.uploadMedia(File(it))
                    }
                    .toLongArray())

            update.quotedTweet?.let { attachmentUrl = it.permalink() }
        }

        client.updateStatus(request)
        Timber.d("Finished update for account @${account.screenName}")
    }

    /**
     * Posts a thread. Only the first segment carries the original reply target, the media and the
     * quote. Each later segment replies to the id returned for the segment before it. With three
     * segments, segment 1 replies to inReplyToStatus or to nothing, segment 2 replies to segment 1
     * and segment 3 replies to segment 2.
     */
    private fun tweet(account: Account, update: StatusUpdate, segments: List<String>) {
        val client = TwitterClient(account, FenixApp.settings.twitterKey)
        Timber.d("Status chain update for account @${account.screenName}")

        var previousTweetId: Long? = null
        var i = 0
        // do-while posts the first segment before comparing i with segments.size.
        do {
            val segment = segments[i]

            val request = twitter4j.StatusUpdate(segment).apply {
                if (i == 0) {
                    inReplyToStatusId = update.inReplyToStatus?.id ?: -1
                    setAutoPopulateReplyMetadata(update.inReplyToStatus != null)

                    setMediaIds(*update.attachments
                            .map {
                                Timber.d("Uploading media $it")
                                client.uploadMedia(File(it))
                            }
                            .toLongArray())

                    update.quotedTweet?.let { attachmentUrl = it.permalink() }
                } else {
                    // For i > 0, previousTweetId was already set by the previous iteration.
                    inReplyToStatusId = previousTweetId ?: -1
                    setAutoPopulateReplyMetadata(previousTweetId != null)
                }

                // Recipient exclusions apply to every segment, not just the first.
                if (update.excludeRecipients.isNotEmpty()) {
                    setExcludeReplyUserIds(*update.excludeRecipients.map { it.id }.toLongArray())
                }
            }

            val status = client.updateStatus(request)
            // The id returned here is what the next segment replies to.
            previousTweetId = status.id
            Timber.d("Posted chain segment ${i + 1}")
            i++
        } while (i < segments.size)
        Timber.d("Finished chain update for account @${account.screenName}")
    }

    private fun onStart() {
        val title = getString(R.string.posting_tweet)
        val notification = NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setSmallIcon(R.drawable.ic_fenix_notification)
        // An ongoing, indeterminate progress notification, and startForeground keeps the service
        // in the foreground while uploads and posts run.
        startForeground(NOTIFICATION_ID, notification.build())
    }

    private fun onFinished() {
        val title = getString(R.string.tweet_posted)
        val notification = NotificationCompat.Builder(this)
                .setContentText(title)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_fenix_notification)
        // The success notification is posted and then cancelled under the same id.
        notifications?.notify(NOTIFICATION_ID, notification.build())
        notifications?.cancel(NOTIFICATION_ID)
    }

    private fun onTwitterError(e: TwitterException, update: StatusUpdate) {
        val title = getString(R.string.cannot_post_tweet)
        // Error code 187 shows the already-sent message and saves no draft. Every other error
        // saves a draft and offers a retry.
        if (e.errorCode == 187) {
            val message = getString(R.string.you_already_sent_this_tweet)
            onError(update, title, message, false)
        } else {
            val message = getString(R.string.tap_to_retry)
            onError(update, title, message, true)
        }
    }

    private fun onNetworkError(update: StatusUpdate) {
        val title = getString(R.string.cannot_post_tweet)
        val message = getString(R.string.you_are_offline_tap_to_retry)
        onError(update, title, message)
    }

    /**
     * When saveDraft is true, the update is stored as a draft and its id is passed as "from_draft"
     * on the ComposeActivity intent used for the retry.
     */
    private fun onError(statusUpdate: StatusUpdate, title: String, message: String, saveDraft: Boolean = true) {
        val retry = Intent(this, ComposeActivity::class.java)
        if (saveDraft) {
            val id = FenixApp.database.drafts.add(statusUpdate)
            retry.putExtra("from_draft", id)
        }

        // The back stack includes ComposeActivity's parent activities. FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with the same request code, so the latest draft id is
        // the one delivered.
        val pending = TaskStackBuilder.create(this)
                .addParentStack(ComposeActivity::class.java)
                .addNextIntent(retry)
                .getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_CANCEL_CURRENT)

        val notification = NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_fenix_notification)

        notifications?.notify(ERROR_NOTIFICATION_ID, notification.build())
        notifications?.cancel(NOTIFICATION_ID)
    }
}
