/*
 * Drives a tweet-composing screen by holding the StatusUpdate being edited and pushing state to a
 * View that the screen implements. start() subscribes to the View's text and send streams and to
 * the stored account list. The screen calls the other public methods for replies, quotes,
 * attachments, account choice, drafts and saved state; most of them change statusUpdate and then
 * call updateStatus to refresh the remaining-length counter and the send button. Text over
 * MAX_LENGTH is not sent directly but split into a chain for preview. On stop(true), attachment
 * files are deleted unless the update was sent or saved as a draft.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.os.Bundle

import com.twitter.Validator

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.utils.extension.addTo

import java.io.File

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ComposePresenter(private val view: View) : Presenter() {

    companion object {
        /**
         * Character budget of one tweet; remaining length is MAX_LENGTH minus Validator's tweet
         * length, so 150 counted characters give -10.
         */
        val MAX_LENGTH = 140
    }

    private val statusUpdate = StatusUpdate()
    /**
     * Screen names shown as reply recipients; null whenever no tweet is being replied to.
     */
    private var recipients: List<String>? = null
    private val tweetingAccounts = mutableListOf<Account>()
    /**
     * Together with draftSaved, this stops stop(true) from deleting attachment files that the sent
     * update or saved draft still uses.
     */
    private var updateSent = false
    private var draftSaved = false
    private val currentAccount = FenixApp.settings.currentAccount
    private val drafts = FenixApp.database.drafts
    private val validator = Validator()
    /**
     * Always true, so the send button ignores the length limit and overlong text goes to the split
     * preview instead.
     */
    private val enableSplitTweets = true

    override fun start() {
        super.start()
        view.showRemainingLength(MAX_LENGTH)
        // The current account is the default sender; toggleTweetingAccount never leaves the list
        // empty afterwards.
        tweetingAccounts.add(currentAccount)
        // Loads the stored accounts for the picker and delivers them on the main thread before
        // touching the view.
        FenixApp.database.accountStore.get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { accounts: List<Account> ->
                    view.showAccounts(accounts)
                    view.setTweetingAccounts(tweetingAccounts)
                }
                .addTo(subscriptions)

        // Each text change updates the model text and recomputes the counter and send state.
        view.textChanges()
                .subscribe { text: String ->
                    statusUpdate.text = text
                    updateStatus()
                }
                .addTo(subscriptions)

        view.sendAction()
                .subscribe {
                    val remainingLength = MAX_LENGTH - validator.getTweetLength(statusUpdate.text)
                    // Negative remaining length means the text does not fit in one tweet.
                    if (remainingLength < 0) {
                        // too long for a single tweet: preview it split into a chain
                        val tweets = TweetStorm.splitWithIndicator(statusUpdate)
                        view.showSplitPreview(tweets)
                    } else {
                        // Direct send path; the flag keeps attachment files from being deleted
                        // when the presenter stops.
                        updateSent = true
                        view.send(statusUpdate, tweetingAccounts)
                    }
                }
                .addTo(subscriptions)
    }

    /**
     * Sends statusUpdate as a chain from every selected account and marks it sent, so stop(true)
     * keeps its attachment files.
     */
    fun sendTweetChain() {
        updateSent = true
        view.sendTweetChain(statusUpdate, tweetingAccounts)
    }

    private fun updateStatus() {
        val remainingLength = MAX_LENGTH - validator.getTweetLength(statusUpdate.text)
        view.showRemainingLength(remainingLength)
        // Send is enabled when there is text or at least one attachment; with enableSplitTweets
        // true the length part always holds, so an attachment with empty text still enables send.
        view.toggleSend((remainingLength >= 0 || enableSplitTweets) && (statusUpdate.text.isNotEmpty() || statusUpdate.attachments.isNotEmpty()))
    }

    override fun stop() {
        super.stop()
    }

    /**
     * Deletes the attachment files only when clearAttachments is set and the update was neither
     * sent nor saved as a draft.
     */
    fun stop(clearAttachments: Boolean) {
        super.stop()
        if (!updateSent && !draftSaved && clearAttachments) {
            statusUpdate.attachments.forEach {
                File(it).delete()
            }
        }
    }

    fun toggleTweetingAccount(account: Account) {
        // remove returns false when the account was not selected, so the same call either
        // deselects or selects it.
        if (!tweetingAccounts.remove(account)) {
            tweetingAccounts.add(account)
        }
        // Deselecting the only selected account empties the list, so it is added back: toggling A
        // in [A] leaves [A].
        if (tweetingAccounts.isEmpty()) {
            tweetingAccounts.add(account) //make sure we have at least one account selected
        }
        view.setTweetingAccounts(tweetingAccounts)
    }

    fun loadRecentImages() {
        // defer makes recentPicturesStream run at subscription time on the io scheduler rather
        // than on the caller's thread.
        Observable.defer { Observable.just(view.recentPicturesStream()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A null picture list is ignored and nothing is shown.
                    if (it != null) {
                        view.showRecentPictures(it)
                    }
                }
                .addTo(subscriptions)
    }

    fun attachImage(imagePath: String?) {
        // At most four attachments; once four are attached the call does nothing, so extra
        // restored or draft images are dropped.
        if (statusUpdate.attachments.size < 4) {
            if (imagePath != null) {
                statusUpdate.attachments.add(imagePath)
                view.showAttachments(statusUpdate.attachments, true)
                updateStatus()
            }
            // Also runs for a null path, which only refreshes whether the picker is enabled;
            // adding the fourth image disables it.
            view.toggleAttachment(statusUpdate.attachments.size < 4)
        }
    }

    /**
     * The file is deleted from disk as well as removed from the update.
     */
    fun removeAttachment(path: String) {
        statusUpdate.attachments.remove(path)
        File(path).delete()
        view.showAttachments(statusUpdate.attachments, false)
        updateStatus()
        view.toggleAttachment(statusUpdate.attachments.size < 4)
    }

    fun setText(text: String?) {
        if (text != null) {
            statusUpdate.text = text
            updateStatus()
        }
    }

    fun replyToTweet(tweet: Tweet?) {
        statusUpdate.inReplyToStatus = tweet
        if (tweet != null) {
            // Recipients are the retweeter plus every mentioned user, minus the current account;
            // mentions [me, bob] with no retweeter give [bob]. Duplicates are kept.
            recipients = (listOf(tweet.retweeter?.screenName) +
                    tweet.displayEntities?.filterIsInstance<UserMentionEntity>()?.map { it.userScreenName }.orEmpty())
                    .filterNotNull()
                    .filterNot { it == currentAccount.screenName } //filter out me
            view.setInReplyTo(tweet, recipients, statusUpdate.excludeRecipients)
        } else {
            recipients = null
            view.clearInReplyTo()
        }
        updateStatus()
    }

    fun excludeRecipients(excluded: List<User>) {
        statusUpdate.excludeRecipients.clear()
        statusUpdate.excludeRecipients.addAll(excluded)
        // The reply header is only redrawn when replying; otherwise the exclusions are just
        // stored.
        statusUpdate.inReplyToStatus?.let {
            view.setInReplyTo(it, recipients, statusUpdate.excludeRecipients)
            updateStatus()
        }
    }

    fun quoteTweet(tweet: Tweet?) {
        statusUpdate.quotedTweet = tweet
        if (tweet != null) {
            // Quoting hides the attachment control.
            view.hideAttachment()
            view.showQuotedTweet(tweet)
        } else {
            view.clearQuotedTweet()
        }
    }


    fun saveState(): Bundle {
        val bundle = Bundle()
        // These keys must match the ones read in restoreState.
        bundle.putParcelable("statusUpdate", statusUpdate)
        bundle.putParcelableArray("tweetingAccounts", tweetingAccounts.toTypedArray())
        return bundle
    }

    fun restoreState(state: Bundle?) {
        if (state != null && state.containsKey("statusUpdate")) {
            val restoreStatus = state.getParcelable<StatusUpdate>("statusUpdate")
            statusUpdate.text = restoreStatus.text
            // Images go back through attachImage so the four-image limit and view refresh apply;
            // replyToTweet runs before excludeRecipients, which only redraws the header once
            // inReplyToStatus is set.
            restoreStatus.attachments.forEach { attachImage(it) }
            replyToTweet(restoreStatus.inReplyToStatus)
            quoteTweet(restoreStatus.quotedTweet)
            excludeRecipients(restoreStatus.excludeRecipients)
        }

        if (state != null && state.containsKey("tweetingAccounts")) {
            // Entries that are not Account are dropped, and the result replaces the current
            // selection.
            val accounts = state.getParcelableArray("tweetingAccounts").filterIsInstance<Account>()
            tweetingAccounts.clear()
            tweetingAccounts.addAll(accounts)
        }
    }

    /**
     * Same non-empty rule as the send button, without any length check.
     */
    fun canSaveDraft(): Boolean {
        return statusUpdate.text.isNotEmpty() || statusUpdate.attachments.isNotEmpty()
    }

    fun saveDraft() {
        // Setting draftSaved keeps stop(true) from deleting files the draft references.
        drafts.add(statusUpdate)
        draftSaved = true
    }

    fun loadDraft(draftId: Long) {
        drafts.get(draftId)?.let { loadDraft(it) }
    }

    /**
     * Fills the screen from the draft and then deletes it from the store, so a loaded draft is
     * consumed.
     */
    fun loadDraft(draft: Draft) {
        val status = draft.statusUpdate
        view.setText(status.text)
        replyToTweet(status.inReplyToStatus)
        quoteTweet(status.quotedTweet)
        // Current attachments are removed from the update first (their files stay on disk), so the
        // draft's images count toward the limit from zero.
        statusUpdate.attachments.clear()
        status.attachments.forEach { attachImage(it) }
        // With no draft images attachImage never runs, so the view is cleared and the picker
        // enabled here.
        if (status.attachments.isEmpty()) {
            view.showAttachments(statusUpdate.attachments, false) //clear attachments
            view.toggleAttachment(true) //enable picture picker
        }
        excludeRecipients(status.excludeRecipients)
        drafts.delete(draft)
    }

    /**
     * Implemented by the screen; presenter output goes through these calls, and sendAction and
     * textChanges are the input streams subscribed in start.
     */
    interface View {
        fun showAccounts(accounts: List<Account>)

        fun setTweetingAccounts(accounts: List<Account>)

        fun send(update: StatusUpdate, accounts: List<Account>)

        fun sendTweetChain(statusUpdate: StatusUpdate, tweetingAccounts: List<Account>)

        fun setInReplyTo(inReplyTo: Tweet, inReplyToOthers: List<String>?, excluded: List<User>)

        fun setText(text: String)

        fun clearInReplyTo()

        fun showAttachments(attachments: List<String>, scrollToLast: Boolean)

        /**
         * May return null, in which case nothing is shown; it is called on an io thread.
         */
        fun recentPicturesStream(): List<Uri>?

        fun showRecentPictures(pictures: List<Uri>)

        fun showQuotedTweet(quotedTweet: Tweet)

        fun clearQuotedTweet()

        fun hideAttachment()

        fun showRemainingLength(length: Int)

        fun showSplitPreview(tweetSegments: List<String>)

        fun toggleSend(canSend: Boolean)

        fun toggleAttachment(canAttach: Boolean)

        fun sendAction(): Observable<Unit>

        fun textChanges(): Observable<String>
    }


}
