/*
 * Shows one direct-message conversation and lets the user reply with text and an optional image.
 * buildStyledText turns a message's text and display entities into a Spanned with clickable spans,
 * and the conversation adapter calls it for each row. The activity reads the other user from its
 * intent and observes the stored messages for that account and user. It sends a reply on an IO
 * thread by first uploading any pending attachment, then sending and storing the message. It also
 * owns the picked attachment file and a bottom sheet of recent gallery images, and marks the
 * conversation read whenever it pauses.
 */
package it.tallarel.android.fenix2.messages

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding.widget.textChanges

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeRecentPicturesAdapter
import it.tallarel.android.fenix2.compose.ImagePicker
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.hideKeyboard
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.expand
import it.tallarel.android.utils.extension.longToast
import it.tallarel.android.utils.extension.shortToast

import java.io.File

import kotlinx.android.synthetic.main.activity_conversation_detail.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.MessageData
import twitter4j.TwitterException

fun buildStyledText(message: DirectMessage, colorAccent : Int, onClickListener: (DisplayEntity) -> Unit = {}): Spanned {
    // Entity offsets count code points, so each one is moved to its UTF-16 index: an emoji before
    // it adds 1, one after it nothing. reduceCount then adds the shift of earlier replacements.
    val codePointCount = message.text.codePointCount(0, message.text.length)
    val endIndex = message.text.length
    var reduceCount = 0
    // commonText is the whole message text (substring from 0 to its full length), so newText
    // starts as the raw message.
    val commonText = message.text.substring(0, endIndex)
    val newText = SpannableStringBuilder(commonText)
    message.displayEntities?.filterNotNull()?.let { displayEntities ->
        val entities = displayEntities.filter {
            // Entities with a negative start or an end past the last code point are dropped here,
            // before offsetByCodePoints, which throws on indexes out of range.
            it.startIndex >= 0 && it.endIndex <= codePointCount
        }
        // URL entities that share their exact range with another entity are dropped
        val toRemove = entities.filter { entity ->
            if (entity is UrlEntity) {
                entities.any { entity != it && entity.startIndex == it.startIndex && entity.endIndex == it.endIndex }
            } else {
                false
            }
        }
        val finalEntities = entities - toRemove
        finalEntities.forEach {
            val start = message.text.offsetByCodePoints(0, it.startIndex) + reduceCount
            val end = message.text.offsetByCodePoints(0, it.endIndex) + reduceCount

            val clickableSpan = DisplayEntitySpan(it, colorAccent, onClickListener)
            // After shifting, an entity whose range no longer fits inside newText is skipped
            // instead of throwing.
            if (start >= 0 && end <= newText.length) {
                val replaceText = it.getDisplayText(true)
                // With no display text the original characters stay. INCLUSIVE_INCLUSIVE makes the
                // span also take in text inserted at either edge.
                if (replaceText != null) {
                    newText.replace(start, end, replaceText)
                    // A blank replacement still removes the original characters but gets no span,
                    // so nothing is clickable there.
                    if (replaceText.isBlank().not()) {
                        // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it, but
                        // not text inserted right after its end.
                        newText.setSpan(clickableSpan, start, start + replaceText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }

                    // Adds this replacement's change in length, which is replaceText.length minus
                    // the replaced length end - start.
                    reduceCount += start + replaceText.length - end
                } else {
                    newText.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }
    return newText
}

class ConversationDetailActivity : AppCompatActivity() {

    private lateinit var mediaSheet: BottomSheetBehavior<RelativeLayout>
    private lateinit var user: User

    /**
     * Holds the message stream, the text watcher, sends and mark-read jobs; onDestroy clears them
     * all together.
     */
    private val subscriptions = CompositeSubscription()
    /**
     * Account, client and message store are taken from FenixApp when the activity object is
     * constructed, before onCreate runs.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient()
    private val messages = FenixApp.database.directMessages
    /**
     * Local image file waiting to be sent. It is deleted when replaced, when removed by the user,
     * or when the activity finishes.
     */
    private var pendingAttachment: File? = null

    private val imageAttacher = ImagePicker(this, { image ->
        Timber.d("RECEIVED IMAGE $image")
        // The previous file is deleted before the new one takes its place, so at most one picked
        // file is kept.
        pendingAttachment?.delete()
        pendingAttachment = image
        attachmentContainer.visible()
        updateSendButton()
        Glide.with(this)
                .load(image)
                .centerCrop()
                .into(dmAttachment)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that every view inflated afterwards uses
        // it.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Put there by start in the companion under the same key; the rest of onCreate depends on
        // it.
        user = intent.getParcelableExtra("user")
        supportActionBar?.title = user.name

        // The sheet starts collapsed, and each picker button collapses it again after launching
        // its source.
        mediaSheet = BottomSheetBehavior.from(bottomSheet)
        mediaSheet.state = BottomSheetBehavior.STATE_COLLAPSED

        recentPictures.layoutManager = GridLayoutManager(this, 3)
        attach.setOnClickListener {
            mediaSheet.expand()
        }
        closeMediaSheet.setOnClickListener {
            mediaSheet.collapse()
        }
        takePicture.setOnClickListener {
            imageAttacher.launchCamera()
            mediaSheet.collapse()
        }
        launchGallery.setOnClickListener {
            imageAttacher.launchGallery()
            mediaSheet.collapse()
        }
        attachGif.setOnClickListener {
            imageAttacher.chooseGif()
            mediaSheet.collapse()
        }
        removeAttachment.setOnClickListener {
            pendingAttachment?.delete()
            pendingAttachment = null
            attachmentContainer.gone()
            updateSendButton()
        }

        // Recent images are only loaded here when read permission is already granted; otherwise it
        // is requested with PERMISSIONS_REQUEST_READ_STORAGE, and they are loaded from
        // onRequestPermissionsResult once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_READ_STORAGE)
        } else {
            loadRecentImages()
        }


        // reverseLayout is true, so adapter position 0 is drawn at the bottom of the list.
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        // A long press opens the actions dialog for the message. A tapped entity is routed, and a
        // null route does nothing.
        val adapter = ConversationAdapter(currentAccount, { message ->
            MessageActionsDialog.create(message).show(supportFragmentManager, null)
        }, { entity ->
            routeEntity(entity)?.run(this)
        })
        list.adapter = adapter

        // Every emission replaces the adapter's whole list on the main thread.
        messages.get(currentAccount.id, user.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { adapter.set(it) }
                .addTo(subscriptions)

        // RxBinding emits the current text on subscription, so the button state is also set once
        // at start.
        message.textChanges().subscribe { updateSendButton() }.addTo(subscriptions)

        // Both network calls run inside defer on an IO thread once subscribed, and sendAnimator
        // shows child 1 until the result or error arrives.
        send.setOnClickListener {
            sendAnimator.displayedChild = 1
            Observable.defer {
                val messageData = MessageData(user.id, message.text.toString())
                // The attachment is uploaded first and its media id is set on the message. The
                // field is cleared as soon as the upload returns.
                pendingAttachment?.let {
                    val mediaId = twitterClient.uploadMedia(it)
                    pendingAttachment = null
                    messageData.setMediaId(mediaId)
                }
                val msg = twitterClient.sendMessage(messageData)
                // The message returned by the client is saved in the local store under the current
                // account.
                messages.add(currentAccount.id, msg)
                return@defer Observable.just(Unit)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.d("Message sent")
                message.text.clear()
                attachmentContainer.gone()
                sendAnimator.displayedChild = 0
            }, {
                sendAnimator.displayedChild = 0
                hideKeyboard(message)
                // Error code 150 gets the cannot_message_user text; any other failure, including
                // network errors, gets the generic send error.
                if (it is TwitterException && it.errorCode == 150) {
                    longToast(getString(R.string.cannot_message_user))
                } else {
                    longToast(getString(R.string.cannot_send_message))
                }
                Timber.e(it, "Cannot send message")
            })
            .addTo(subscriptions)
        }

        // Registered here and removed again in onDestroy.
        FenixApp.notifications.addListener(this::onNotification)

        // Picker state saved in onSaveInstanceState under the "imagePicker" key is handed back
        // after recreation.
        savedInstanceState?.let {
            imageAttacher.restoreState(it.getBundle("imagePicker"))
        }
    }

    private fun updateSendButton() {
        // Sending needs non-blank text or an attachment; a disabled button is drawn at half
        // opacity.
        val canSend = !message.text.isBlank() || pendingAttachment != null
        send.isEnabled = canSend
        send.alpha = if (canSend) 1f else .5f
    }

    private fun loadRecentImages() {
        // Only _ID and DATE_TAKEN are queried. Rows come newest first, and column 0 (_ID) is
        // appended to the images content URI to address each picture.
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN)
        val cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC")
        val pictures = mutableListOf<Uri>()
        while (cursor.moveToNext()) {
            pictures.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString()))
        }
        cursor.close()

        val adapter = ComposeRecentPicturesAdapter(pictures)
        // Tapping a recent picture collapses the sheet and passes its URI to the picker, the same
        // path camera and gallery results take.
        adapter.onItemClick = { item, _ ->
            mediaSheet.collapse()
            imageAttacher.process(item)
        }
        recentPictures.adapter = adapter
    }

    private fun deleteConversation() {
        // After confirmation a service deletes the conversation, and the activity finishes at once
        // without waiting for it.
        val dialog = ConfirmDialog.newInstance(0, "Delete this conversation?", "Confirm")
        dialog.onConfirmListener = { _, _ ->
            shortToast(getString(R.string.deleting_conversation, user.screenName))
            DeleteConversationService.start(this, currentAccount, user)
            finish()
        }
        dialog.show(supportFragmentManager, null)
    }

    override fun onPause() {
        super.onPause()
        // Each pause marks every message with this user as read, on an IO thread.
        Observable.defer {
            messages.markAllRead(currentAccount.id, user.id)
            return@defer Observable.just(Unit)
        }.subscribeOn(Schedulers.io())
        .subscribe()
        .addTo(subscriptions)
    }

    override fun onDestroy() {
        super.onDestroy()
        FenixApp.notifications.removeListener(this::onNotification)
        subscriptions.clear()
        // The pending file is deleted only when the activity is finishing, not when it is
        // destroyed to be recreated.
        if (isFinishing) {
            pendingAttachment?.delete()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putBundle("imagePicker", imageAttacher.saveState())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera and gallery results are forwarded to the picker, which reports a chosen image
        // through the callback given to imageAttacher.
        imageAttacher.onResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only grantResults[0] is checked. A denial leaves
        // the recent pictures grid without an adapter.
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadRecentImages()
        }
    }

    /**
     * Returns true only for MESSAGE notifications belonging to the current account. A type name
     * not in Notifications.Type makes valueOf throw.
     */
    private fun onNotification(notification: Notification): Boolean {
        val type = notification.extras.getString(Notifications.EXTRA_TYPE)
        val accountId = notification.extras.getLong(Notifications.EXTRA_ACCOUNT_ID)
        return Notifications.Type.valueOf(type) == Notifications.Type.MESSAGE && accountId == currentAccount.id
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_conversation_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Delete only opens the confirm dialog and then falls through to the superclass
            // result.
            R.id.action_delete_conversation -> deleteConversation()
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Puts the user under the "user" key that onCreate reads.
         */
        fun start(context: Context, user: User) {
            val i = Intent(context, ConversationDetailActivity::class.java)
            i.putExtra("user", user)
            context.startActivity(i)
        }

        /**
         * Request code matched again in onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST_READ_STORAGE = 0
    }
}
