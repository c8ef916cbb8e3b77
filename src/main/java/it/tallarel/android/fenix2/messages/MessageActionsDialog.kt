/*
 * Offers a list of actions on one direct message (share, copy, translate, delete) and runs the one
 * that is picked. create() stores the message in the fragment arguments, and onCreate reads it
 * back before initAdapter builds the list. The click listener set in init dispatches on the chosen
 * Action. Delete is offered only for messages the current account sent.
 */
package it.tallarel.android.fenix2.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteMessage
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import timber.log.Timber
import java.util.Locale

class MessageActionsDialog : BaseListDialog<MessageActionsDialog.Action>() {

    /**
     * Set in onCreate; both initAdapter and the click listener read it, so they depend on onCreate
     * having run first.
     */
    private lateinit var message: DirectMessage
    /**
     * Captured when the dialog object is constructed; it decides ownership and supplies the
     * account for the delete client.
     */
    private val currentAccount = FenixApp.settings.currentAccount

    companion object {

        fun create(message: DirectMessage): MessageActionsDialog {
            // Keeping the message in the arguments bundle lets the fragment recover it when
            // Android re-creates the dialog.
            return MessageActionsDialog().also {
                val args = Bundle().also { bundle ->
                    bundle.putParcelable("message", message)
                }
                it.arguments = args
            }
        }
    }

    init {
        clickListener = { _, item ->
            when (item) {
                Action.ShareText -> sharePlainText(activity, message.text,
                        context.getString(R.string.message_from, message.user.screenName))
                Action.Copy -> {
                    val text = getString(R.string.copy_message_format, message.user.screenName,
                            message.text)
                    copyToClipboard(activity, text)
                }
                Action.Delete -> {
                    val client = FenixApp.api.twitterClient(currentAccount)
                    val messages = FenixApp.database.directMessages
                    // The result of the deletion is only written to the log; the dialog does not
                    // wait for it.
                    deleteMessage(message.id, client, messages).subscribe {
                        Timber.d("Message deleted $it")
                    }
                }
                Action.Translate -> translate()
            }
        }
    }

    private fun translate() {
        val url = "http://translate.google.com/#auto/" +
                Locale.getDefault().language + "/" +
                message.text
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // Marks the opened activity to be cleared from this task when the task is reset.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        context.startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments?.getParcelable<DirectMessage>("message")
        // A dialog built without create() has no message argument, so this throws.
        message = arg!!
    }

    override fun showCancelButton(): Boolean = false

    override fun initAdapter(): MessageActionsAdapter {
        // Example: a SENT message whose accountId equals the current account's id gets all four
        // actions; a received message or one from another account gets three, without Delete.
        val ownMessage = message.accountId == currentAccount.id &&
                message.type == DirectMessage.Type.SENT
        // The list follows the enum's declaration order.
        val actions = Action.values().toList().filter { !it.includeOnlyForOwnMessage || ownMessage }
        return MessageActionsAdapter(activity, actions, message)
    }

    class MessageActionsAdapter(
            context: Context,
            items: List<Action>,
            private val message: DirectMessage) :
                    BindableListAdapter<Action>(context, 0, items) {
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(action: Action, position: Int, view: View?) {
            // Relies on newView inflating item_simple_text with a TextView as its root; any other
            // view makes this cast throw.
            val textView = view as TextView
            textView.text = context.getString(action.label)
        }
    }


    /**
     * label is a string resource id resolved in bindView; includeOnlyForOwnMessage defaults to
     * false, so only Delete is restricted.
     */
    enum class Action(val label: Int, val includeOnlyForOwnMessage: Boolean = false) {
        ShareText(R.string.share_tweet_text),
        Copy(R.string.copy_text),
        Translate(R.string.translate),
        Delete(R.string.delete_message, includeOnlyForOwnMessage = true)
    }
}
