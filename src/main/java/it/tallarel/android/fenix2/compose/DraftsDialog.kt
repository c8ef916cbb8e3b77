/*
 * Lists saved drafts in a dialog and lets each one be deleted. onCreateDialog subscribes to the
 * drafts query on the main thread and feeds every emission into the adapter. The subscription is
 * kept until onDestroy. DraftAdapter keeps the bound draft in each row's tag, which is where the
 * row's delete button finds the draft to remove.
 */
package it.tallarel.android.fenix2.compose

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class DraftsDialog : BaseListDialog<Draft>() {

  /**
   * Holds the drafts subscription so onDestroy can stop updates from reaching the adapter after
   * the dialog is gone.
   */
  private val subscriptions = CompositeSubscription()

  override fun initAdapter(): DraftAdapter = DraftAdapter(activity)

  override fun getTitle(): String = activity.getString(R.string.drafts)

  override fun getEmptyLabel() = getString(R.string.no_drafts)

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // Results are observed on the main thread because setData changes list views. Errors are only
    // logged, and the list keeps whatever it showed before.
    FenixApp.database.drafts.get()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ it -> adapter?.setData(it) }, { Timber.e(it, "Cannot retrieve drafts") })
        .addTo(subscriptions)
    return dialog
  }

  override fun onDestroy() {
    super.onDestroy()
    subscriptions.unsubscribe()
  }

  class DraftAdapter(context: Context) : BindableListAdapter<Draft>(context, R.layout.view_draft, ArrayList()) {

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
      // The delete listener is attached once for each inflated row, not on every bind.
      return inflater.inflate(R.layout.view_draft, container, false).apply {
        findViewById<View>(R.id.delete)?.setOnClickListener {
          // Deletes the draft this row is bound to now, as rows are reused for other positions.
          FenixApp.database.drafts.delete(tag as Draft)
        }
      }
    }

    override fun bindView(item: Draft?, position: Int, view: View) {
      view.tag = item
      // When the item or its status update is null, the row keeps the text, label and images from
      // its previous bind.
      val statusUpdate = item?.statusUpdate
      statusUpdate?.apply {
        val text = view.findViewById<TextView>(R.id.text)
        val inReplyToLabel = view.findViewById<TextView>(R.id.inReplyToLabel)
        val inReplyTo = view.findViewById<View>(R.id.inReplyTo)
        val images = view.findViewById<ImageLayout>(R.id.images)

        text.text = statusUpdate.text
        // For a reply to screen name "dev", the label reads the replying_to string followed by "
        // @dev". Rows that are not replies hide the whole reply area.
        if (statusUpdate.inReplyToStatus != null) {
          val mainRecipient = "@" + statusUpdate.inReplyToStatus?.user?.screenName
          inReplyToLabel.text = context.getString(R.string.replying_to) + " " + mainRecipient
          inReplyTo.visible()
        } else {
          inReplyTo.gone()
        }
        images.bindTo(statusUpdate.attachments)
      }
    }
  }
}
