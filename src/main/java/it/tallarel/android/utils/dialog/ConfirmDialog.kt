/*
 * Two-button confirmation dialog. Its message, button labels, id and extra bundle travel in
 * fragment arguments set by newInstance and read back in onCreateDialog. Either button passes the
 * id and extra bundle to its listener, so one handler can tell several confirmations apart, and
 * then dismisses the dialog.
 */
package it.tallarel.android.utils.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment

import it.tallarel.android.utils.R

class ConfirmDialog : DialogFragment(){
    private var dialogId:Int = 0
    var onConfirmListener: ((Int,Bundle?)->Unit)? = null
    var onCancelListener: ((Int,Bundle?)->Unit)? = null
    private var args:Bundle? = null
    private var message:String?=null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The values are read from the fragment arguments, which outlive fragment recreation, and
        // are stored in fields for the button lambdas to use.
        message = arguments.getString(ARG_MESSAGE)
        dialogId = arguments.getInt(ARG_ID)
        args = arguments.getBundle(ARG_ADDITIONAL_ARGS)

        // Bundle.getString also returns the default when a null is stored, so a null label from
        // newInstance falls back to the save or cancel string.
        val confirm = arguments.getString(ARG_CONFIRM, getString(R.string.save))
        val cancel = arguments.getString(ARG_CANCEL, getString(R.string.cancel))

        return AlertDialog.Builder(activity)
            .setMessage(message)
            .setNegativeButton(cancel, DialogInterface.OnClickListener { dialog, _ ->
                onCancelListener?.invoke(dialogId,args)
                dialog!!.dismiss()
            })
            .setPositiveButton(confirm, DialogInterface.OnClickListener { dialog, _ ->
                onConfirmListener?.invoke(dialogId,args)
                dialog!!.dismiss()
            }).create()
    }

    companion object {
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_CONFIRM = "arg_confirm"
        private const val ARG_CANCEL = "arg_cancel"
        private const val ARG_ID = "arg_id"
        private const val ARG_ADDITIONAL_ARGS = "arg_additional_args"

        /**
         * Labels and args default to null. The dialogId comes back unchanged to whichever listener
         * fires.
         */
        fun newInstance(dialogId: Int, message: String, confirmLabel: String? = null, cancelLabel: String? = null, args: Bundle? = null): ConfirmDialog {
            val fragment = ConfirmDialog()
            val bundle = Bundle()
            bundle.putString(ARG_MESSAGE, message)
            bundle.putString(ARG_CONFIRM, confirmLabel)
            bundle.putString(ARG_CANCEL, cancelLabel)
            bundle.putInt(ARG_ID, dialogId)
            bundle.putBundle(ARG_ADDITIONAL_ARGS, args)
            fragment.arguments = bundle

            return fragment
        }
    }
}
