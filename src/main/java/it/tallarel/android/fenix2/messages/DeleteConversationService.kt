/*
 * Deletes a whole conversation between an account and a user on a background worker. start() packs
 * both objects as parcelable extras, and onHandleIntent reads them back. For each stored message
 * it asks the server to delete it and then removes the local row, all inside one database
 * transaction.
 */
package it.tallarel.android.fenix2.messages

import android.app.IntentService
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User
import timber.log.Timber
import twitter4j.TwitterException

class DeleteConversationService : IntentService("DeleteConversationService") {

    companion object {
        fun start(context: Context, account: Account, user: User) {
            val i = Intent(context, DeleteConversationService::class.java)
            i.putExtra("account", account)
            i.putExtra("user", user)
            context.startService(i)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val account = intent?.getParcelableExtra<Account>("account")
        val user = intent?.getParcelableExtra<User>("user")

        // If the intent is null or either extra is missing, the intent is dropped and nothing is
        // deleted.
        if (account != null && user != null) {
            val client = FenixApp.api.twitterClient(account)
            val messages = FenixApp.database.directMessages
            messages.newTransaction().use {
                for (message in messages.getImmediate(account.id, user.id)) {
                    try {
                        client.deleteMessage(message.id)
                    } catch (e: TwitterException) {
                        Timber.e(e, "Cannot delete message $message")
                    }
                    messages.delete(message.id)
                }
                // This is reached only when the loop finishes; any exception other than
                // TwitterException skips it before use closes the transaction.
                it.markSuccessful()
            }
        }
    }
}
