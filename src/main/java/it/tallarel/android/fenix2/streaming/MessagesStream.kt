/*
 * Keeps one account's direct messages in the DirectMessages store, fed by a sync through
 * MessagesUpdater and by messages arriving live on the user stream. Live messages are buffered
 * while locked. A successful sync unlocks, then replays the buffer, and failed syncs retry on a
 * private HandlerThread. Disconnect and cleanup lock again, so each new connection syncs before
 * live writes resume.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.messages.MessagesUpdater
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater

import timber.log.Timber

import twitter4j.DirectMessage

class MessagesStream(
        account: Account,
        usersStore: UsersStore,
        notifications: Notifications,
        private val messages: DirectMessages
) : Stream(account,usersStore,notifications) {

    private val syncThread = HandlerThread("Messages-SyncThread")
    private val syncHandler : Handler
    /**
     * True until a sync succeeds; disconnect and cleanup set it back. The stream thread and the
     * sync thread check, buffer and replay while holding pendingMessages.
     */
    @Volatile private var locked = true
    private val pendingMessages = mutableListOf<DirectMessage>()
    private val client = FenixApp.api.twitterClient(account)
    private val updater = MessagesUpdater(client,messages,usersStore)

    init {
        syncThread.start()
        syncHandler = Handler(syncThread.looper)
    }

    override fun shutdown() {
        super.shutdown()
        syncThread.quit()
    }

    override fun onConnect() {
        Timber.d("onConnect")
        forceSync()
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        locked = true
    }

    override fun onCleanUp() {
        Timber.d("onCleanUp")
        locked = true
    }


    private fun forceSync() {
        Timber.d("Bringing messages up to date")
        val result = updater.update()

        when(result.error) {
            is Updater.Error.RateLimit -> {
                Timber.d("Hit local rate limit -> retry in 10 seconds")
                // Retries run on syncThread, and the lock stays set until one of them returns no
                // error.
                syncHandler.postDelayed({forceSync()}, 10000L)
            }
            is Updater.Error.TwitterError -> {
                val rateLimit = result.error.rateLimit
                // e.g. secondsUntilReset 120 gives a 120000 ms delay; missing rate-limit info
                // falls back to 30 seconds.
                val delay = rateLimit?.secondsUntilReset ?: 30
                Timber.d("Hit remote rate limit -> retry in $delay seconds")
                syncHandler.postDelayed({forceSync()}, delay.toLong() * 1000)
            }
            is Updater.Error.GenericError -> {
                val delay = 30
                Timber.d("Hit generic error ${result.error.message} -> retry in $delay seconds")
                syncHandler.postDelayed({forceSync()}, delay.toLong() * 1000)
            }
            null -> synchronized(pendingMessages) {
                Timber.d("Messages up to date")
                locked = false
                // locked is cleared first, so the replay writes to the store. The list is copied
                // to an array for the vararg call and cleared only afterwards.
                onMessage(*pendingMessages.toTypedArray())
                pendingMessages.clear()
            }
        }
    }

    override fun onDirectMessage(directMessage: DirectMessage) {
        onMessage(directMessage)
    }

    /**
     * Takes the same lock as the flush in forceSync, so checking locked and then buffering or
     * writing cannot interleave with an unlock.
     */
    private fun onMessage(vararg directMessages: DirectMessage) = synchronized(pendingMessages) {

        if (locked) pendingMessages.addAll(directMessages)
        else {
            // All given messages share one transaction. newMessages is called once for each
            // message not sent by this account, so a replay of three incoming messages calls it
            // three times.
            messages.newTransaction().use { t ->
                directMessages.forEach {
                    messages.add(account.id,it)

                    // don't show notifications for own messages
                    if (it.senderId != account.id) {
                        notifications.newMessages(account)
                    }
                }
                t.markSuccessful()
            }
        }
    }
}
