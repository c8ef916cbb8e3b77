/*
 * Runs the tweet-composing screen as the view half of a presenter pair: it builds the widgets,
 * turns user actions into ComposePresenter calls, and draws whatever the presenter pushes back
 * through the ComposePresenter.View methods. What the screen starts with comes from the launching
 * intent on a fresh start, or from bundles saved in onSaveInstanceState after recreation. Picked
 * or shared images go through ImagePicker, whose callback hands the resulting file path to the
 * presenter. Mention suggestions come from ComposeEntityFilter, which is fed the text and cursor
 * on every edit. Sending, saving a draft or discarding ends the activity, and onDestroy tells the
 * presenter whether the finish is final.
 */
package it.tallarel.android.fenix2.compose

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout

import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.InReplyDialog
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.getColor
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.expand
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.isExpanded
import it.tallarel.android.utils.extension.longToast

import kotlinx.android.synthetic.main.activity_compose.*

import rx.Observable

/**
 * Compose tweets activity. It handles:
 * - A share action, in that case text or image are extracted from the intent
 * - A Tweet to reply
 * - A Tweet to quote
 * - Some text to add to the status
 * - A draft to restore
 */
class ComposeActivity : AppCompatActivity(), ComposePresenter.View {

    /**
     * Each key is both the extra name and the marker parseIntent tests for; when several are
     * present, parseIntent takes only the first in the order draft, reply, quote, initial text.
     */
    companion object {
        const val ACTION_INITIAL_TEXT = "initial_text"
        const val ACTION_REPLY_TO_TWEET = "reply_to_tweet"
        const val ACTION_QUOTE_TWEET = "quote_tweet"
        const val ACTION_FROM_DRAFT = "from_draft"

        fun start(context: Context) {
            context.startActivity(Intent(context, ComposeActivity::class.java))
        }

        fun start(context: Context, text: String) {
            val i = Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_INITIAL_TEXT, text)
            }
            context.startActivity(i)
        }

        fun reply(context: Context, tweet: Tweet) {
            val i = Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_REPLY_TO_TWEET, tweet)
            }
            context.startActivity(i)
        }

        fun quote(context: Context, quotedTweet: Tweet) {
            val i = Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_QUOTE_TWEET, quotedTweet)
            }
            context.startActivity(i)
        }
    }

    /**
     * Request code for the storage permission; onRequestPermissionsResult compares against it to
     * know the result is for this request.
     */
    private var PERMISSIONS_REQUEST_READ_STORAGE: Int = 0
    private var mediaSheet: BottomSheetBehavior<RelativeLayout>? = null
    /**
     * The callback reads presenter only when it runs, so it can be declared before presenter is
     * initialised.
     */
    private val imageAttacher = ImagePicker(this, { f ->
        presenter.attachImage(f.absolutePath)
    })
    private val presenter = ComposePresenter(this)

    /**
     * Bound method references: the filter reports a match with a user list, or reports that
     * nothing should be suggested.
     */
    private val entityFilter = ComposeEntityFilter(this::onUserSuggestions, this::onSuggestionsNotAvailable)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        val upIndicator = getDrawable(R.drawable.ic_cancel).mutate()
        upIndicator.setTint(getStyledColor(this, android.R.attr.textColorPrimary))
        supportActionBar?.setHomeAsUpIndicator(upIndicator)

        accounts.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The sheet starts collapsed; every attach action below collapses it again after handing
        // off to the picker.
        mediaSheet = BottomSheetBehavior.from(bottomSheet)
                .apply { state = BottomSheetBehavior.STATE_COLLAPSED }
        attachMediaButton.setOnClickListener { mediaSheet?.expand() }
        closeMediaSheet.setOnClickListener { mediaSheet?.collapse() }
        takePicture.setOnClickListener {
            imageAttacher.launchCamera()
            mediaSheet?.collapse()
        }
        launchGallery.setOnClickListener {
            imageAttacher.launchGallery()
            mediaSheet?.collapse()
        }
        attachGif.setOnClickListener {
            imageAttacher.chooseGif()
            mediaSheet?.collapse()
        }
        startMention.setOnClickListener {
            // Typing starts at the cursor, and the text watcher then passes the new "@" or "#" to
            // the entity filter.
            composeText.text.insert(composeText.selectionStart, "@")
        }
        startHashtag.setOnClickListener {
            composeText.text.insert(composeText.selectionStart, "#")
        }
        recentPictures.layoutManager = GridLayoutManager(this, 3)
        attachments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        attachments.adapter = AttachmentsAdapter { _, path ->
            presenter.removeAttachment(path)
        }
        // The presenter is started before it receives the intent, a saved state or recent images.
        presenter.start()
        // Without read access, the recent-picture grid stays empty until
        // onRequestPermissionsResult reports a grant and loads it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_READ_STORAGE)
        } else {
            presenter.loadRecentImages()
        }
        // The intent is read only on a fresh start, so after recreation the restored state is not
        // overwritten by the launch extras.
        if (savedInstanceState == null) {
            parseIntent(intent)
        } else {
            // These bundle keys must match those written in onSaveInstanceState.
            imageAttacher.restoreState(savedInstanceState.getBundle("imagePicker"))
            val status = savedInstanceState.getBundle("statusUpdate")
            presenter.restoreState(status)
            // A restored recipients dialog hands its choice to this screen, as a new one does.
            (supportFragmentManager.findFragmentByTag("InReplyDialog") as? InReplyDialog)?.excludeRecipients = presenter::excludeRecipients
        }
        usersSuggestions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // userSuggestionAdapter is declared further down, but all property initializers run at
        // construction, so it already exists here.
        usersSuggestions.adapter = userSuggestionAdapter
        composeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the after-change hook is used; the filter looks at the whole text and the
                // cursor to decide whether a mention is being typed.
                entityFilter.filter(composeText.text, composeText.selectionStart)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        composeText.requestFocus()
    }

    /**
     * The list is emptied as well as hidden, so stale names are not shown when it appears again.
     */
    private fun onSuggestionsNotAvailable() {
        gone(usersSuggestions)
        userSuggestionAdapter.clear()
        userSuggestionAdapter.notifyDataSetChanged()
    }

    private fun onUserSuggestions(suggestions: List<User>) {
        visible(usersSuggestions)
        userSuggestionAdapter.set(suggestions)
        userSuggestionAdapter.notifyDataSetChanged()
    }

    private val userSuggestionAdapter = UsersSuggestionAdapter { insertSuggestion(it) }

    /**
     * Replace the suggestion's search term with the selected user's screen name
     */
    private fun insertSuggestion(user: User) {
        // Example: text "hi @jo there" with the cursor at 6 gives start 4 and end 6 (the space),
        // so "jo" becomes "name " and the result is "hi @name  there". With no "@" before the
        // cursor the text is left alone and only the list is hidden.
        val cursorPosition = composeText.selectionStart
        val text = composeText.text.toString()
        val textBeforeCursor = text.substring(0, cursorPosition)
        val startMention = textBeforeCursor.lastIndexOf("@")
        if (startMention >= 0) {
            val start = startMention + 1
            // The end is the first character after the "@" that cannot be in a screen name,
            // searched in the whole text, not just before the cursor, so a word the cursor sits
            // inside is replaced entirely. With none after it, the replacement stops at the cursor.
            var end = Regex("\\W").find(text, start)?.range?.first ?: -1
            if (end < 0) {
                end = cursorPosition
            }
            composeText.text.delete(start, end)
            composeText.text.insert(start, user.screenName + " ")
        }
        gone(usersSuggestions)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Both bundles are read back in onCreate when the activity is recreated.
        outState?.putBundle("statusUpdate", presenter.saveState())
        outState?.putBundle("imagePicker", imageAttacher.saveState())
    }

    private fun parseIntent(intent: Intent) {
        if (intent.hasExtra(ACTION_FROM_DRAFT)) {
            // The default of -1 is what the presenter gets if the extra is not stored as a long.
            val draftId = intent.getLongExtra(ACTION_FROM_DRAFT, -1)
            presenter.loadDraft(draftId)
        } else if (intent.hasExtra(ACTION_REPLY_TO_TWEET)) {
            val tweet = intent.getParcelableExtra<Tweet>(ACTION_REPLY_TO_TWEET)
            presenter.replyToTweet(tweet)
        } else if (intent.hasExtra(ACTION_QUOTE_TWEET)) {
            val tweet = intent.getParcelableExtra<Tweet>(ACTION_QUOTE_TWEET)
            presenter.quoteTweet(tweet)
        } else if (intent.hasExtra(ACTION_INITIAL_TEXT)) {
            val initialText = intent.getStringExtra(ACTION_INITIAL_TEXT)
            // The trailing space lets the user keep typing right after the given text.
            composeText.setText(initialText + " ")
        } else if (Intent.ACTION_SEND == intent.action) {
            val type = intent.type
            if ("text/plain" == type) {
                val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // Example: subject "News" and text "link" become "News\nlink"; with no subject,
                // only the text is used.
                val sharedText = if (subject == null) text else subject + "\n" + text
                composeText.setText(sharedText)
            } else if (type != null && type.startsWith("image/")) {
                val imageUri = getIntent().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                // A shared image goes through the same path as a picked one.
                imageAttacher.process(imageUri)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked.
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.loadRecentImages()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, including that of the overlay-permission screen opened in send, is
        // forwarded, and the picker handles those that match its own requests.
        imageAttacher.onResult(requestCode, resultCode, data)
    }

    override fun showAccounts(accounts: List<Account>) {
        // A new adapter is built for each account list; tapping an account asks the presenter to
        // switch that account on or off for sending.
        val adapter = ComposeAccountAdapter(accounts).apply { onItemClick = { account, _ -> presenter.toggleTweetingAccount(account) } }
        this.accounts.adapter = adapter
    }

    override fun setTweetingAccounts(accounts: List<Account>) {
        // This cast requires showAccounts to have installed the adapter first; otherwise the
        // adapter is null and the cast throws.
        val adapter = this.accounts.adapter as ComposeAccountAdapter
        adapter.tweetingAccounts = accounts
        adapter.notifyDataSetChanged()
    }

    override fun showRecentPictures(pictures: List<Uri>) {
        val adapter = ComposeRecentPicturesAdapter(pictures).apply {
            // Picking a recent picture closes the sheet and attaches it like a gallery choice.
            onItemClick = { uri, _ ->
                mediaSheet?.collapse()
                imageAttacher.process(uri)
            }
        }
        this.recentPictures.adapter = adapter
    }

    override fun showRemainingLength(length: Int) {
        charsCount.text = length.toString()
    }

    override fun toggleSend(canSend: Boolean) {
        // The button is dimmed to half opacity and disabled whenever the presenter says the status
        // cannot be sent.
        sendButton.alpha = if (canSend) 1.0f else 0.5f
        sendButton.isEnabled = canSend
    }

    /**
     * The strip is hidden when there are no attachments. scrollToLast brings a newly added item
     * into view.
     */
    override fun showAttachments(attachments: List<String>, scrollToLast: Boolean) {
        if (attachments.isEmpty()) {
            gone(this.attachments)
        } else {
            visible(this.attachments)
        }
        val adapter = this.attachments.adapter as AttachmentsAdapter
        adapter.set(attachments)
        if (scrollToLast) {
            this.attachments.scrollToPosition(attachments.size - 1)
        }
    }

    override fun toggleAttachment(canAttach: Boolean) {
        this.attachMediaButton.alpha = if (canAttach) 1.0f else 0.5f
        this.attachMediaButton.isEnabled = canAttach
    }

    override fun hideAttachment() {
        gone(this.attachMediaButton)
    }

    override fun send(update: StatusUpdate, accounts: List<Account>) {
        val showUndoOnTweets = FenixApp.settings.composeUndo
        // ONLY_TWEETS offers undo only for new tweets: a status with inReplyToStatus set is sent
        // right away.
        val showUndo = when(showUndoOnTweets) {
            ComposeUndo.NEVER -> false
            ComposeUndo.TWEETS_AND_REPLIES -> true
            ComposeUndo.ONLY_TWEETS -> update.inReplyToStatus == null
        }
        if (showUndo) {
            // On API 23 and later, the undo popup needs the draw-over-apps permission. Without it,
            // the user is sent to the settings page and the method returns without finishing, so
            // the status stays in the editor and nothing is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !Settings.canDrawOverlays(this)) {
                longToast(this, "This permission is required to show the Undo Send popup")
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"))
                startActivityForResult(intent, 333)
                return
            }
            ComposeUndoService.start(this, update, accounts)
        } else {
            ComposeService.send(this, accounts, update)
        }
        // Reached only after the status has been handed to one of the two services.
        finish()
    }

    override fun sendTweetChain(statusUpdate: StatusUpdate, tweetingAccounts: List<Account>) {
        ComposeService.sendChain(this, tweetingAccounts, statusUpdate)
        finish()
    }

    override fun showSplitPreview(tweetSegments: List<String>) {
        // The preview's confirmation goes to the presenter, not straight to a service.
        val dialog = TweetStormPreviewDialog.create(tweetSegments)
        dialog.sendTweetChain = presenter::sendTweetChain
        dialog.show(supportFragmentManager, null)
    }

    override fun textChanges(): Observable<String> {
        // The presenter subscribes to these streams; each edit is emitted as a plain string.
        return RxTextView.textChanges(composeText).map { it.toString() }
    }

    override fun sendAction(): Observable<Unit> {
        return RxView.clicks(sendButton).map { Unit }
    }

    override fun recentPicturesStream(): List<Uri>? {
        val projection = arrayOf("_id", "datetaken")
        // Rows are sorted newest first by date taken, and each row's _id (column 0) is appended to
        // the images content URI to form an openable URI.
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC")
        val values = mutableListOf<Uri>()
        while (cursor.moveToNext()) {
            values.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString()))
        }
        cursor.close()
        return values
    }

    override fun clearInReplyTo() {
        gone(replyingToContainer)
        gone(enclosedTweet)
    }

    override fun setInReplyTo(inReplyTo: Tweet, inReplyToOthers: List<String>?, excluded: List<User>) {
        enclosedTweet.bindTo(inReplyTo)

        visible(replyingToContainer)
        val mainRecipient = "@${inReplyTo.user.screenName}"
        var directReplyTo = "${getString(R.string.replying_to)} $mainRecipient"
        // Example: replying to "ann" with others ["bob", "cat"] and bob excluded leaves ["cat"],
        // giving "… @ann and @cat". With three or more left, the text shows only a count, such as
        // "and 3 others".
        val activeRecipients = inReplyToOthers?.minus(excluded.map { it.screenName }) ?: emptyList()
        when (activeRecipients.size) {
            0 -> {}
            1 -> directReplyTo += " and @${activeRecipients[0]}"
            else -> directReplyTo += " and ${activeRecipients.size} others"
        }
        val accentColor = getColor(this, R.attr.colorAccent)
        val spannable = SpannableString(directReplyTo)
        // Each shown name is coloured with the accent colour; names folded into the count are not
        // in the text, so their indexOf is -1 and they are skipped.
        var i = spannable.indexOf(mainRecipient)
        spannable.setSpan(ForegroundColorSpan(accentColor), i, i + mainRecipient.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        activeRecipients.forEach {
            val name = "@${it}"
            i = spannable.indexOf(name)
            if (i > -1) {
                spannable.setSpan(ForegroundColorSpan(accentColor), i, i + name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        replyingTo?.setText(spannable)
        // The recipients dialog is offered only when there are other recipients; its tag is the
        // one onCreate uses to reattach the callback after recreation.
        if (inReplyToOthers != null && inReplyToOthers.isNotEmpty()) {
            replyingToContainer.setOnClickListener {
                val dialog = InReplyDialog.newInstance(inReplyTo.user, inReplyToOthers, excluded)
                dialog.excludeRecipients = presenter::excludeRecipients
                dialog.show(supportFragmentManager, "InReplyDialog")
            }
        }
    }

    override fun clearQuotedTweet() {
        gone(enclosedTweet)
        // The hint returns to the plain prompt once nothing is quoted; a quote switches it to
        // asking for a comment.
        composeText.hint = getString(R.string.whats_happening)
    }

    override fun showQuotedTweet(quotedTweet: Tweet) {
        enclosedTweet.bindTo(quotedTweet)
        composeText.hint = getString(R.string.add_comment)
    }

    override fun setText(text: String) {
        composeText.setText(text)
        // The cursor is placed at the end of the new text.
        composeText.setSelection(text.length)
    }

    override fun onBackPressed() {
        // A first back press only closes an open media sheet. After that, it asks about a draft if
        // the presenter allows saving one, or leaves normally.
        if (mediaSheet?.isExpanded() == true) {
            mediaSheet?.collapse()
        } else {
            if (presenter.canSaveDraft()) {
                confirmDraft()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun confirmDraft() {
        val dialog = ConfirmDialog.newInstance(
                0,
                "Save draft?",
                getString(R.string.save),
                getString(R.string.discard)
        )
        // Saving finishes the screen after the presenter stores the draft; the discard button
        // finishes without saving.
        dialog.onConfirmListener = { _, _ -> saveDraft() }
        dialog.onCancelListener = { _, _ -> finish() }
        dialog.show(supportFragmentManager, null)
    }

    private fun saveDraft() {
        presenter.saveDraft()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing lets the presenter tell a final close from a recreation, such as a rotation.
        presenter.stop(isFinishing)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_compose, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The up button asks about a draft the same way as back, but without first
                // checking the media sheet.
                if (presenter.canSaveDraft()) confirmDraft() else finish()
                return true
            }
            R.id.action_attach_location -> {
            }
            R.id.action_drafts -> {
                val dialog = DraftsDialog().apply {
                    // A draft picked from the list is loaded into this same screen.
                    clickListener = { _, draft ->
                        presenter.loadDraft(draft)
                    }
                }
                dialog.show(supportFragmentManager, null)
            }
        }
        // Items other than home fall through to the default handling after their own actions.
        return super.onOptionsItemSelected(item)
    }
}
