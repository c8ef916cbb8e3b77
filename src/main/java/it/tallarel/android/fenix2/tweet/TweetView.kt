/*
 * Shows a single tweet as a custom ViewGroup whose measuring and placement are handed to a
 * TweetLayout strategy, chosen once in the constructor from an XML attribute or the user's
 * setting. After inflation, onFinishInflate wires every child's clicks and long-clicks into two
 * replaceable callbacks, one for TweetViewEvent and one for PeekEvent. bindTo then fills the
 * children from a Tweet and remembers it in currentTweet, so later long-press peeks refer to the
 * bound tweet. The top-level buildStyledText cuts the tweet text down to its display range and
 * swaps or spans each display entity, shifting later entity offsets as replacements change the
 * text length.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.support.text.emoji.EmojiCompat
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.crashlytics.android.Crashlytics

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.link_preview.WebPreviewLayout
import it.tallarel.android.fenix2.link_preview.WebPreviewManager
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.layout.CompactLayout
import it.tallarel.android.fenix2.tweet.layout.RegularLayout
import it.tallarel.android.fenix2.tweet.layout.TweetLayout
import it.tallarel.android.fenix2.tweet.layout.WideLayout
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.AbsoluteDateFormatter
import it.tallarel.android.fenix2.util.DateFormatter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint

import kotlinx.android.synthetic.main.tweet_view_layout_regular.view.*

import timber.log.Timber

/**
 * Children are reached through the synthetic accessors of the regular layout file; the tweetLayout
 * decides where each one is placed.
 */
class TweetView(context: Context, attributeSet: AttributeSet?) : ViewGroup(context, attributeSet) {

    /**
     * The default only logs a warning, so the owner must assign this callback to receive clicks on
     * any part of the tweet.
     */
    var onEventListener: (TweetViewEvent) -> Unit = {
        Timber.w("TweetView onEventListener not implemented")
    }
    /**
     * Gets long-press peek events for the user, images and videos; the default only logs.
     */
    var onPeekListener: (PeekEvent) -> Unit = {
        Timber.w("TweetView onPeekListener not implemented")
    }

    /**
     * These values are read once per view, so a setting changed later only affects TweetViews
     * created afterwards.
     */
    private val colorAccent = context.getStyledColor(R.attr.colorAccent)
    private val showWebPreviews = FenixApp.settings.showWebPreviews
    private val emojiStyle = FenixApp.settings.emojiStyle
    /**
     * Edit mode (the layout preview) avoids reading FenixApp.settings and always uses the relative
     * formatter.
     */
    private val dateFormatter: DateFormatter = when {
        isInEditMode -> RelativeDateFormatter()
        FenixApp.settings.useAbsoluteDateFormat -> AbsoluteDateFormatter(context)
        else -> RelativeDateFormatter()
    }
    /**
     * Null until the first bindTo; the peek long-click lambdas read it when they fire, not when
     * they are wired.
     */
    private var currentTweet: Tweet? = null

    /**
     * Must be assigned in init before any measure or layout pass, because onMeasure and onLayout
     * forward to it.
     */
    internal var tweetLayout: TweetLayout

    init {
        // Index 0 of the TweetView styleable is read with -1 as the value when the attribute is
        // absent.
        val a = context.theme.obtainStyledAttributes(attributeSet, R.styleable.TweetView, 0, 0)
        try {
            // A layout set in XML wins, otherwise the user's layout setting is used
            tweetLayout = when (a.getInteger(0, -1)) {
                // For example, 0 gives RegularLayout and 1 gives WideLayout; -1 or any other
                // number falls through to the setting, and compact can only come from the setting.
                0 -> RegularLayout(this)
                1 -> WideLayout(this)
                else -> if (!isInEditMode) {
                    when (FenixApp.settings.tweetLayout) {
                        TweetLayoutSetting.REGULAR -> RegularLayout(this)
                        TweetLayoutSetting.WIDE -> WideLayout(this)
                        TweetLayoutSetting.COMPACT -> CompactLayout(this)
                    }
                } else {
                    RegularLayout(this)
                }
            }
        } finally {
            // Recycling in finally returns the TypedArray even if a layout constructor throws.
            a.recycle()
        }

        // These placeholders make the view clickable and long-clickable; returning false leaves
        // the long-click unconsumed.
        setOnClickListener { Timber.w("Tweet view click listener not implemented") }
        setOnLongClickListener {
            Timber.w("Tweet view long-click listener not implemented")
            false
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The layout gets its hook first, before the listeners below are attached to the children.
        tweetLayout.onFinishInflate()

        text.apply {
            isClickable = true
            setPressedColor(colorAccent)

            // Long-pressing a link, mention or other entity inside the text forwards that entity
            // as an event.
            entityLongClick = {
                onEventListener(TweetViewEvent.DisplayEntityLongClick(it))
            }
        }

        profileImage.setOnClickListener {
            onEventListener(TweetViewEvent.UserClick)
        }

        quotedTweet.setOnClickListener {
            onEventListener(TweetViewEvent.QuotedTweetClick)
        }
        images.clickListener = { mediaEntity, thumbnail ->
            onEventListener(TweetViewEvent.MediaEntityClick(mediaEntity,thumbnail))
        }
        video.clickListener = {
            onEventListener(TweetViewEvent.MediaEntityClick(it))
        }
        // Safe calls skip children whose synthetic accessor yields null in the inflated layout.
        retweeterName?.setOnClickListener {
            onEventListener(TweetViewEvent.RetweeterClick)
        }
        quotedTweetImages?.clickListener = { mediaEntity, thumbnail ->
            onEventListener(TweetViewEvent.QuotedMediaEntityClick(mediaEntity, thumbnail))
        }
        quotedTweetVideo?.clickListener = {
            onEventListener(TweetViewEvent.QuotedMediaEntityClick(it))
        }
        reply?.setOnClickListener {
            onEventListener(TweetViewEvent.Reply)
        }
        retweet?.setOnClickListener {
            onEventListener(TweetViewEvent.Retweet)
        }
        quote?.setOnClickListener {
            onEventListener(TweetViewEvent.Quote)
        }
        like?.setOnClickListener {
            onEventListener(TweetViewEvent.Like)
        }
        more?.setOnClickListener {
            onEventListener(TweetViewEvent.Actions)
        }
        // Returning true consumes the long press, so the plain Retweet click does not also fire.
        retweet?.setOnLongClickListener {
            onEventListener(TweetViewEvent.RetweetChooser)
            true
        }

        // Quoted-media peeks below pass currentTweet?.quoteTweet instead, which is null when
        // nothing is bound or there is no quote.
        images.longClickListener = {
            onPeekListener(PeekEvent.ImagePeek(it, currentTweet))
        }

        video.longClickListener = {
            onPeekListener(PeekEvent.VideoPeek(it, currentTweet))
        }

        quotedTweetImages.longClickListener = {
            onPeekListener(PeekEvent.ImagePeek(it, currentTweet?.quoteTweet))
        }

        quotedTweetVideo.longClickListener = {
            onPeekListener(PeekEvent.VideoPeek(it, currentTweet?.quoteTweet))
        }

        // The clicked preview carries its UrlEntity in a tag; a missing tag or a tag of another
        // type makes the click do nothing.
        webPreview?.setOnClickListener {
            val urlEntity = it.getTag(R.id.tag_web_preview)
            if (urlEntity is UrlEntity) {
                onEventListener(TweetViewEvent.DisplayEntityClick(urlEntity))
            }
        }

        // Font sizes are applied once here, not on each bind.
        updateFontSize()
    }

    /**
     * Each call reads the current font size setting in sp and applies it to text, timestamp, both
     * names and the reply label.
     */
    private fun updateFontSize() {
        if (!isInEditMode) {
            val fontSize = FenixApp.settings.fontSize
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
            timestamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetTimestamp())
            username.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.userName())
            userScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.screenName())
            inReplyToLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
        }
    }

    /**
     * The layout must end by calling doSetMeasuredDimension, since Android requires onMeasure to
     * set a measured size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        tweetLayout.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        tweetLayout.onLayout(changed, l, t, r, b)
    }

    /**
     * Margin params are needed because measureChildWithMargins casts each child's params to
     * MarginLayoutParams.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT)
    }

    /**
     * These public wrappers give TweetLayout access to protected ViewGroup methods.
     */
    fun doMeasureChildWithMargins(child: View?,
                                  parentWidthMeasureSpec: Int, widthUsed: Int,
                                  parentHeightMeasureSpec: Int, heightUsed: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    fun doSetMeasuredDimension(measuredWidth: Int, measuredHeight: Int) {
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Compact counts as wide content as well as the wide layout.
     */
    fun hasWideContent(): Boolean = tweetLayout is WideLayout || tweetLayout is CompactLayout

    fun isMediaViewVisible(): Boolean = video.isVisible() || images.isVisible()

    /**
     * The scale animation runs only when the action bar goes from hidden to shown; the pre-draw
     * listener removes itself, starts the bar at scaleY 0 on its first frame and grows it to full
     * height over 200 ms.
     */
    fun expand() {
        if (tweetAction.isNotVisible()) {
            tweetAction.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    tweetAction.viewTreeObserver.removeOnPreDrawListener(this)
                    tweetAction.scaleY = 0f
                    tweetAction.animate()
                            .setDuration(200)
                            .scaleY(1f)
                    return true
                }
            })
        }
        tweetAction.visible()
    }

    fun collapse() {
        // Hides the action bar right away, with no animation.
        tweetAction.gone()
    }

    fun isExpanded(): Boolean {
        return tweetAction.isVisible()
    }

    fun bindReplyView(tweet: Tweet) {
        val directReplyTo = "@${tweet.inReplyToScreenName}"
        if (tweet.displayTextStart > 0) {
            val mentions = tweet.text
                    .substring(0, tweet.displayTextStart)
                    .split(' ')
                    .filter(String::isNotBlank)
                    .filterNot { it == directReplyTo }
                    .map { it.replace(".", "") }

            // The dialog lists the direct reply target first, then the other mentions; context
            // must be an AppCompatActivity for the cast.
            val showMultipleMentions = { _: View ->
                val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                val users = mentions.toMutableList().apply { add(0, directReplyTo) }
                ConversationDialog.newInstance(users)
                        .show(fragmentManager, null)
            }

            inReplyToLabel?.text = when (mentions.size) {
                0 -> {
                    // With no other mentions a tap opens the profile; inReplyToScreenName must be
                    // non-null here or !! throws.
                    inReplyTo?.setOnClickListener {
                        UserProfileActivity.start(context, tweet.inReplyToScreenName!!)
                    }
                    directReplyTo
                }
                1 -> {
                    inReplyTo?.setOnClickListener(showMultipleMentions)
                    "$directReplyTo and ${mentions[0]}"
                }
                else -> {
                    inReplyTo?.setOnClickListener(showMultipleMentions)
                    "$directReplyTo and ${mentions.size} others"
                }
            }
        } else {
            // A displayTextStart of 0 or less means no leading mentions, so only the direct reply
            // target is shown.
            inReplyTo?.setOnClickListener {
                UserProfileActivity.start(context, tweet.inReplyToScreenName!!)
            }
            inReplyToLabel?.text = directReplyTo
        }
    }

    /**
     * Every branch sets both the visible and the gone state, so a reused view never keeps the
     * previous tweet's children showing.
     */
    fun bindTo(tweet: Tweet) {
        currentTweet = tweet

        username.text = tweet.user.name
        userScreenName.text = "@${tweet.user.screenName}"

        val styledText = try {
            tweet.buildStyledText(colorAccent, emojiStyle) {
                onEventListener(TweetViewEvent.DisplayEntityClick(it))
            }
        } catch (e: Exception) {
            // The tweet is logged to Crashlytics and the exception rethrown, so a bad entity still
            // crashes but leaves its data in the report.
            Crashlytics.log("STYLED TEXT ERROR = $tweet")
            throw e
        }

        if (tweet.isReply()) {
            inReplyTo?.visible()
            bindReplyView(tweet)
        } else {
            inReplyTo?.gone()
        }

        // Blank styled text, for example when every entity was replaced by an empty string, hides
        // the text view entirely.
        if (styledText.isNotBlank()) {
            text.visibility = View.VISIBLE
            text.text = styledText
        } else {
            text.visibility = View.GONE
        }

        timestamp.text = dateFormatter.format(tweet.time)

        if (tweet.user.isVerified) {
            verifiedBadge.visible()
        } else {
            verifiedBadge.gone()
        }

        tweet.user.showProfileImage(context, profileImage)

        if (tweet.isRetweet) {
            retweetedBy.visibility = View.VISIBLE
            (retweetedBy as RetweeterView).bindTo(tweet.retweeter)
        } else {
            retweetedBy.visibility = View.GONE
        }

        // Video wins over images: images are bound only when the video view stayed hidden after
        // its bind.
        video.bindTo(tweet)
        if (video.isNotVisible()) {
            images.bindTo(tweet)
        } else {
            images.gone()
        }

        (quotedTweet as QuotedTweetView).bindTo(tweet.quoteTweet)

        // A preview needs the setting on and no video, images or quote showing; then the first
        // UrlEntity among the display entities is downloaded into it.
        if (webPreview != null) {
            if (showWebPreviews
                    && video.isNotVisible()
                    && images.isNotVisible()
                    && quotedTweet.isNotVisible()) {
                val webEntity = tweet.displayEntities?.firstOrNull { it is UrlEntity } as UrlEntity?
                if (webEntity != null) {
                    WebPreviewManager.startDownload(webEntity, webPreview as WebPreviewLayout)
                } else {
                    webPreview.gone()
                }
            } else {
                webPreview.gone()
            }
        }

        if (tweet.isRetweetedByMe) {
            retweet?.tint(colorAccent)
        } else {
            retweet?.clearTint()
        }

        if (tweet.isFavoritedByMe) {
            like?.tint(colorAccent)
            likedByMe?.visible()
        } else {
            likedByMe?.gone()
            like?.clearTint()
        }

        // Set on every bind because the lambda captures this tweet's user rather than reading
        // currentTweet.
        profileImage.setOnLongClickListener {
            onPeekListener(PeekEvent.UserPeek(tweet.user))
            true
        }
    }
}

/**
 * JvmName is needed because this extension and the top-level function below compile to the same
 * JVM signature.
 */
@JvmName("buildStyledTextOf") fun Tweet.buildStyledText(colorAccent: Int, emojiStyle: EmojiSetting, onClickListener: (DisplayEntity) -> Unit = {}) = buildStyledText(this, colorAccent, emojiStyle, onClickListener)

fun buildStyledText(tweet: Tweet, colorAccent: Int, emojiStyle: EmojiSetting, onClickListener: (DisplayEntity) -> Unit = {}): CharSequence {
    val tweetText = tweet.text!!
    val textLength = tweet.text!!.length
    // missingChars counts the extra UTF-16 units of characters outside the BMP. For "hi 😀", length
    // is 5 and code points 4, so missingChars is 1 and a displayTextEnd of 4 becomes end index 5.
    val codePointLength = tweetText.codePointCount(0, textLength)
    val missingChars = tweet.text!!.length - codePointLength

    val startIndex = if (tweet.displayTextStart < 0) 0 else tweet.displayTextStart
    // A negative end, or one that overshoots the text after the adjustment, clamps to the full
    // text length.
    val endIndex = if (tweet.displayTextEnd < 0 || tweet.displayTextEnd + missingChars > tweet.text!!.length)
        tweet.text!!.length
    else
        tweet.displayTextEnd + missingChars

    @Suppress("UsePropertyAccessSyntax")
    val displayText = tweet.text!!.substring(startIndex, endIndex)

    // Shifts entity offsets from full-text positions to displayText positions, which only replies
    // do; e.g. startIndex 10 moves an entity at 15..20 to 5..10.
    var correctionForReplyInText = if (tweet.isReply()) -startIndex else 0

    val text = SpannableStringBuilder(displayText)
    // Null entities and entities extending outside the display range are dropped before spanning.
    tweet.displayEntities?.filterNotNull()
            ?.filter { it.startIndex >= startIndex && it.endIndex <= endIndex }?.forEach {
        val entityStart = it.startIndex + correctionForReplyInText
        val entityEnd = it.endIndex + correctionForReplyInText
        val span = DisplayEntitySpan(it, colorAccent, onClickListener)

        // Entities that land outside the builder after shifting are skipped without changing the
        // correction.
        if (entityStart >= 0 && entityEnd <= text.length) {

            val entityText = it.getDisplayText()
            if (entityText == null) {
                // Without display text, the original characters stay and get the span directly.
                text.setSpan(span, entityStart, entityEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            } else {
                text.replace(entityStart, entityEnd, entityText)
                if (entityText.isNotBlank()) {
                    text.setSpan(span, entityStart, entityStart + entityText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Entities are handled in list order and the shift carries the length change to
                // those after it; replacing a 23-char URL with a 13-char display form lowers the
                // correction by 10.
                correctionForReplyInText += (it.startIndex + entityText.length) - it.endIndex
            }
        }
    }


    // Only the Oreo emoji style runs the text through EmojiCompat; every other style returns the
    // builder unchanged.
    return when (emojiStyle) {
        EmojiSetting.OREO -> EmojiCompat.get().process(text)
        else -> text
    }

}
