/*
 * Shows an editable profile form in a dialog, prefilled from the Account that newInstance stores
 * in the fragment arguments. onCreateDialog fills the text fields, loads the current banner and
 * profile image with Glide, and makes each image open a content picker. onActivityResult keeps the
 * picked Uri and previews it in place. On save, the edited text and any picked Uris go to
 * onUpdate, which the caller has to assign before the save button is pressed or the edits are
 * dropped.
 */
package it.tallarel.android.fenix2.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.shortToast

class ProfileEditorDialog : DialogFragment() {
    private var profileImage: ImageView? = null
    private var banner: ImageView? = null
    /**
     * Request code for the profile image picker; onActivityResult matches on it and on
     * ACTION_UPLOAD_BANNER to decide which image the result belongs to.
     */
    private var ACTION_UPLOAD_PROFILE_IMAGE = 0
    private val ACTION_UPLOAD_BANNER = 1
    /**
     * The picked image Uris stay here until save; each stays null when nothing was picked for it
     * and is passed to onUpdate that way.
     */
    private var pendingProfileImage: Uri? = null
    private var pendingBanner: Uri? = null

    companion object {
        /**
         * The account goes under the "account" key, which onCreateDialog reads back.
         */
        fun newInstance(account: Account): ProfileEditorDialog {
            val dialog = ProfileEditorDialog()
            val args = Bundle()
            args.putParcelable("account", account)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Receives the unchanged Account together with the edited text and the picked images; either
     * Uri may be null.
     */
    var onUpdate: ((Account, name: String, description: String,
                    location: String, website: String,
                    profileImage: Uri?, banner: Uri?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = activity.layoutInflater.inflate(R.layout.dialog_profile_editor, null)
        val name = root.findViewById<EditText>(R.id.name)
        val description = root.findViewById<EditText>(R.id.description)
        val location = root.findViewById<EditText>(R.id.location)
        val website = root.findViewById<EditText>(R.id.website)
        val screenName = root.findViewById<TextView>(R.id.screen_name)
        banner = root.findViewById(R.id.banner_image)
        profileImage = root.findViewById(R.id.profile_image)
        // Without arguments this is null, so every field starts empty and save only dismisses.
        val account: Account? = arguments?.getParcelable("account")
        name.setText(account?.name)
        description.setText(account?.description)
        location.setText(account?.location)
        website.setText(account?.website)
        screenName.text = "@" + account?.screenName
        Glide.with(this).load(account?.backgroundUrl).into(banner)
        Glide.with(this).load(account?.profileImageUrl).into(profileImage)
        // The chooser's result comes back through onActivityResult with this request code.
        profileImage?.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            val chooser = Intent.createChooser(intent, getString(R.string.select_image))
            startActivityForResult(chooser, ACTION_UPLOAD_PROFILE_IMAGE)
        }
        banner?.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            val chooser = Intent.createChooser(intent, getString(R.string.select_image))
            startActivityForResult(chooser, ACTION_UPLOAD_BANNER)
        }
        // The save button's listener is set once the dialog shows, so a blank name keeps the
        // dialog and its edits open; the button alone would dismiss it.
        return AlertDialog.Builder(activity)
                .setView(root)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel) { dialog, i -> }
                .create().apply {
                    setOnShowListener {
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            // The text is read when the button is pressed, so it reflects every
                            // edit made up to that point.
                            save(account,
                                    name.text.toString(),
                                    description.text.toString(),
                                    location.text.toString(),
                                    website.text.toString())
                        }
                    }
                }
    }

    private fun save(account: Account?, name: String, description: String,
                     location: String, website: String) {
        // The order matters: a missing account closes the dialog without a callback, and a name
        // such as "  " only shows a toast, leaving the dialog open.
        when {
            account == null -> dismiss()
            name.isBlank() -> activity.shortToast(R.string.name_cannot_be_blank)
            else -> {
                onUpdate?.invoke(account, name, description, location, website,
                        pendingProfileImage, pendingBanner)
                dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick leaves any earlier pending image and its preview as they were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ACTION_UPLOAD_PROFILE_IMAGE -> {
                    // If the result carries no data, this resets the pending image to null, even
                    // if an earlier pick had set it.
                    pendingProfileImage = data?.data
                    pendingProfileImage?.let { Glide.with(this).load(it).into(profileImage) }
                }
                ACTION_UPLOAD_BANNER -> {
                    pendingBanner = data?.data
                    pendingBanner?.let { Glide.with(this).load(it).into(banner) }
                }
            }
        }
    }
}
