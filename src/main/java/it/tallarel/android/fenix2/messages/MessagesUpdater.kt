/*
 * Fetches the direct messages newer than the most recently stored one for the client's account. It
 * then stores the users involved and the messages in a single store transaction and reports how
 * many messages were fetched. A `TwitterException` becomes an error `Result` instead of
 * propagating.
 */
package it.tallarel.android.fenix2.messages

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater

import timber.log.Timber

import twitter4j.TwitterException

class MessagesUpdater(
        private val twitterClient: TwitterClient,
        private val messages: DirectMessages,
        private val usersStore: UsersStore
) : Updater<Int>() {
    override fun update(): Result<Int> {

        val account = twitterClient.account
        Timber.d("Updating messages ${account.screenName}")

        return try {

            val mostRecent = messages.getMostRecent(account.id)
            // Is -1 when nothing is stored yet. The same id bounds both the received and the sent
            // fetch.
            val sinceId = mostRecent?.id ?: -1L


            val receivedMessages = twitterClient.getMessages(sinceId)
            val sentMessages = twitterClient.getSentMessages(sinceId)

            messages.newTransaction().use { transaction ->
                val usersToStore = (receivedMessages.map { it.senderId } +
                        receivedMessages.map { it.recipientId } +
                        sentMessages.map { it.recipientId })
                        .let { if (it.isEmpty()) emptyList() else twitterClient.lookupUsers(it.toLongArray()) }
                        .map { User.from(it) }

                usersStore.add(account.id, usersToStore)
                messages.add(account.id, receivedMessages)
                messages.add(account.id, sentMessages)
                // Reached only after all three writes succeed, so an exception before it leaves
                // the transaction unmarked when `use` closes it.
                transaction.markSuccessful()
            }

            // Counts received plus sent, e.g. 2 + 1 = 3.
            Result(receivedMessages.size + sentMessages.size)

        } catch(e: TwitterException) {
            Timber.e(e, "Cannot update messages")
            Result<Int>(error = Error.TwitterError(e))
        }
    }
}
