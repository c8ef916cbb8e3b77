/*
 * Shows one tweet in detail as a custom ViewGroup whose children come from an inflated layout and
 * are looked up by id. onFinishInflate forwards child clicks to onEventListener as TweetViewEvent
 * values, and bindTo fills the children from a Tweet and sets which ones are visible or gone.
 * onMeasure and onLayout then stack the visible children from top to bottom in the same order.
 * Each pass keeps a running height, so both passes must visit and skip the same children, or
 * layout positions drift from the measured height. The webPreview, quotedTweetImages and
 * quotedTweetVideo children are optional and null-checked, while every other id must be present.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.link_preview.WebPreviewLayout
import it.tallarel.android.fenix2.link_preview.WebPreviewManager
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.QuotedTweetView
import it.tallarel.android.fenix2.tweet.RetweeterView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.AbsoluteDateFormatter
import it.tallarel.android.fenix2.util.DateFormatter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint

/**
 * Every child looked up here without a null check must exist in the inflated layout, or the first
 * call that uses it fails with a null pointer.
 */
class TweetDetailView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * Defaults to a no-op, so events raised before the host assigns a listener are dropped.
     */
    var onEventListener: (TweetViewEvent) -> Unit = {}
    private val colorAccent = context.getStyledColor(R.attr.colorAccent)
    /**
     * These settings are read once, when the view is built, so a change applies only to views
     * built later.
     */
    private val showWebPreviews = FenixApp.settings.showWebPreviews
    private val emojiStyle = FenixApp.settings.emojiStyle
    /**
     * In the layout editor the relative formatter is used without reading the date setting;
     * otherwise the absolute formatter is used only when that setting is on.
     */
    private val dateFormatter: DateFormatter = if (isInEditMode) RelativeDateFormatter()
    else if (FenixApp.settings.useAbsoluteDateFormat) AbsoluteDateFormatter(context)
    else RelativeDateFormatter()

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The text view gets the accent as its pressed colour, and long-clicks on its entities are
        // forwarded as events.
        findViewById<ClickableTextView>(R.id.text).isClickable = true
        findViewById<ClickableTextView>(R.id.text).setPressedColor(colorAccent)
        findViewById<ClickableTextView>(R.id.text).entityLongClick = {
            onEventListener(TweetViewEvent.DisplayEntityLongClick(it))
        }
        findViewById<AvatarView>(R.id.profileImage).setOnClickListener {
            onEventListener(TweetViewEvent.UserClick)
        }
        findViewById<View>(R.id.quotedTweet).setOnClickListener {
            onEventListener(TweetViewEvent.QuotedTweetClick)
        }
        findViewById<ImageLayout>(R.id.images).clickListener = { entity, view ->
            onEventListener(TweetViewEvent.MediaEntityClick(entity, view))
        }
        findViewById<VideoLayout>(R.id.video).clickListener = {
            onEventListener(TweetViewEvent.MediaEntityClick(it))
        }
        findViewById<View>(R.id.retweetedBy).setOnClickListener {
            onEventListener(TweetViewEvent.RetweeterClick)
        }


        // These two views may be absent from the layout, so apply runs only when the lookup finds
        // them.
        findViewById<ImageLayout?>(R.id.quotedTweetImages)?.apply {
            clickListener = { entity, view ->
                onEventListener(TweetViewEvent.QuotedMediaEntityClick(entity, view))
            }
        }
        findViewById<VideoLayout?>(R.id.quotedTweetVideo)?.apply {
            clickListener = {
                onEventListener(TweetViewEvent.QuotedMediaEntityClick(it))
            }
        }

        // The clicked view's tag under tag_web_preview must be a UrlEntity; if it is missing or of
        // another type, the click is ignored.
        findViewById<View?>(R.id.webPreview)?.setOnClickListener {
            val entity = it.getTag(R.id.tag_web_preview) as? UrlEntity
            if (entity != null) {
                onEventListener(TweetViewEvent.DisplayEntityClick(entity))
            }
        }

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The full spec size is used whatever the spec mode, so the view always takes the width it
        // is offered.
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightUsed = 0
        var widthUsed = 0

        val profileImage = findViewById<AvatarView>(R.id.profileImage)
        // The avatar's width is added to widthUsed so that the timestamp and the name lines are
        // measured only in the space left beside it.
        measureChildWithMargins(profileImage, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        widthUsed += profileImage.getMeasuredWidthWithMargins()

        // The badge is measured but adds nothing to the used width or height, because onLayout
        // draws it over the avatar.
        val verifiedBadge = findViewById<ImageView>(R.id.verifiedBadge)
        if (verifiedBadge.isVisible) {
            measureChildWithMargins(verifiedBadge, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        }

        val timestamp = findViewById<TextView>(R.id.timestamp)
        measureChildWithMargins(timestamp, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        // The timestamp's width is added too, so the two name lines get only the space between the
        // avatar and the timestamp.
        widthUsed += timestamp.getMeasuredWidthWithMargins()

        val userName = findViewById<TextView>(R.id.username)
        measureChildWithMargins(userName, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        // The header height counts only the two name lines; the avatar's height is never added to
        // heightUsed.
        heightUsed += userName.getMeasuredHeightWithMargins()

        val userScreenName = findViewById<TextView>(R.id.userScreenName)
        measureChildWithMargins(userScreenName, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        heightUsed += userScreenName.getMeasuredHeightWithMargins()

        // Reset so that the body children below are measured against the full width.
        widthUsed = 0

        val mainText = findViewById<ClickableTextView>(R.id.text)
        if (mainText.isVisible) {
            measureChildWithMargins(mainText, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += mainText.getMeasuredHeightWithMargins()
        }

        val quoted = findViewById<View>(R.id.quotedTweet)
        if (quoted.isVisible) {
            measureChildWithMargins(quoted, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += quoted.getMeasuredHeightWithMargins()
        }

        val webPreview = findViewById<View?>(R.id.webPreview)
        if (webPreview != null && webPreview.isVisible) {
            measureChildWithMargins(webPreview, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += webPreview.getMeasuredHeightWithMargins()
        }

        val retweetedBy = findViewById<View>(R.id.retweetedBy)
        if (retweetedBy.isVisible) {
            measureChildWithMargins(retweetedBy, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += retweetedBy.getMeasuredHeightWithMargins()
        }

        // Each of the five buttons gets exactly a fifth of the width, using integer division: 1080
        // gives 216 each, and 1082 also gives 216, leaving 2 pixels unused.
        val buttonsWidthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth / 5, View.MeasureSpec.EXACTLY)

        // measureChild ignores margins, and only the more button's height is added, so the row
        // height comes from that button alone.
        measureChild(findViewById<ImageButton>(R.id.reply), buttonsWidthSpec, heightMeasureSpec)
        measureChild(findViewById<ImageButton>(R.id.quote), buttonsWidthSpec, heightMeasureSpec)
        measureChild(findViewById<ImageButton>(R.id.retweet), buttonsWidthSpec, heightMeasureSpec)
        measureChild(findViewById<ImageButton>(R.id.like), buttonsWidthSpec, heightMeasureSpec)
        measureChild(findViewById<ImageButton>(R.id.more), buttonsWidthSpec, heightMeasureSpec)
        heightUsed += findViewById<ImageButton>(R.id.more).getMeasuredHeightWithMargins()

        val retweetCount = findViewById<TextView>(R.id.retweetCount)
        if (retweetCount.isVisible) {
            measureChild(retweetCount, buttonsWidthSpec, heightMeasureSpec)
        }

        val likeCount = findViewById<TextView>(R.id.likeCount)
        if (likeCount.isVisible) {
            measureChild(likeCount, buttonsWidthSpec, heightMeasureSpec)
        }

        // Both counts share one row, and its height comes from likeCount when it is visible,
        // otherwise from retweetCount.
        if (likeCount.isVisible || retweetCount.isVisible) {
            heightUsed += (if (likeCount.isVisible) likeCount else retweetCount).getMeasuredHeightWithMargins()
        }

        // Media is measured after the counts, so it sits below them. heightUsed reduces the height
        // on offer to media only when the parent spec is bounded.
        val images = findViewById<ImageLayout>(R.id.images)
        if (images.isVisible) {
            measureChildWithMargins(images, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += images.getMeasuredHeightWithMargins()
        }

        val video = findViewById<VideoLayout>(R.id.video)
        if (video.isVisible) {
            measureChildWithMargins(video, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
            heightUsed += video.getMeasuredHeightWithMargins()
        }

        // The source line is always measured and counted, even when it is empty.
        val source = findViewById<TextView>(R.id.source)
        measureChildWithMargins(source, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        heightUsed += source.getMeasuredHeightWithMargins()

        // Paddings are added here because heightUsed holds only the children's heights plus their
        // margins.
        val measuredHeight = paddingTop + heightUsed + paddingBottom
        setMeasuredDimension(measuredWidth, measuredHeight)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed in the same order as in onMeasure, and currentTop advances by each
        // visible child's height plus margins.
        var currentTop = paddingTop

        val profileImage = findViewById<AvatarView>(R.id.profileImage)
        layoutView(profileImage, paddingLeft, currentTop, profileImage.measuredWidth, profileImage.measuredHeight)

        // The badge overlaps the bottom-right corner of the avatar
        val verifiedBadge = findViewById<ImageView>(R.id.verifiedBadge)
        // Worked example: a 30-pixel badge gives 30 / 3 * 2 = 20, so two thirds of it sit inside
        // the avatar's corner. Integer division also turns 31 into 20.
        if (verifiedBadge.isVisible) {
            layoutView(
                    verifiedBadge,
                    profileImage.right - (verifiedBadge.measuredWidth / 3 * 2),
                    profileImage.bottom - (verifiedBadge.measuredHeight / 3 * 2),
                    verifiedBadge.measuredWidth, verifiedBadge.measuredHeight
            )
        }


        val timestamp = findViewById<TextView>(R.id.timestamp)
        // right - left is this view's own width, so the timestamp is right-aligned against the
        // right padding.
        val timestampRight = (right - left) - paddingRight
        layoutView(timestamp, timestampRight - timestamp.getMeasuredWidthWithMargins(), currentTop, timestamp.measuredWidth, timestamp.measuredHeight)


        // Worked example: width 1080, padding 16 on each side, avatar 120 with margins and
        // timestamp 100 with margins give contentLeft 136, contentRight 116 and contentWidth 828.
        val contentLeft = profileImage.getWidthWithMargins() + paddingLeft
        val contentRight = timestamp.getWidthWithMargins() + paddingRight
        val text = findViewById<ClickableTextView>(R.id.text)
        var contentWidth = (right - left) - contentLeft - contentRight

        val userName = findViewById<TextView>(R.id.username)
        layoutView(userName, contentLeft, currentTop, contentWidth, userName.measuredHeight)
        // currentTop advances only by the name lines, matching onMeasure, so a tall avatar can
        // reach below the header into the body.
        currentTop += userName.getHeightWithMargins()

        val userScreenName = findViewById<TextView>(R.id.userScreenName)
        layoutView(userScreenName, contentLeft, currentTop, contentWidth, userScreenName.measuredHeight)
        currentTop += userScreenName.getHeightWithMargins()

        // From here the body spans between the left and right paddings, without the avatar and
        // timestamp columns.
        contentWidth = (right - left) - paddingRight - paddingLeft

        if (text.isVisible) {
            layoutView(text, paddingLeft, currentTop, contentWidth, text.measuredHeight)
            currentTop += text.getHeightWithMargins()
        }

        val quoted = findViewById<View>(R.id.quotedTweet)
        if (quoted.isVisible) {
            layoutView(quoted, paddingLeft, currentTop, contentWidth, quoted.measuredHeight)
            currentTop += quoted.getHeightWithMargins()
        }


        val webPreview = findViewById<View?>(R.id.webPreview)
        if (webPreview != null && webPreview.isVisible) {
            layoutView(webPreview, paddingLeft, currentTop, contentWidth, webPreview.measuredHeight)
            currentTop += webPreview.getHeightWithMargins()
        }


        val retweetedBy = findViewById<View>(R.id.retweetedBy)
        if (retweetedBy.isVisible) {
            layoutView(retweetedBy, paddingLeft, currentTop, contentWidth, retweetedBy.measuredHeight)
            currentTop += retweetedBy.getHeightWithMargins()
        }

        // The button row starts at x = 0 and ignores padding, splitting the full width into fifths
        // as in onMeasure.
        val itemWidth = (right - left) / 5

        val replyButton = findViewById<ImageButton>(R.id.reply)
        layoutView(replyButton, 0, currentTop, itemWidth, replyButton.measuredHeight)

        val quoteButton = findViewById<ImageButton>(R.id.quote)
        layoutView(quoteButton, itemWidth, currentTop, itemWidth, quoteButton.measuredHeight)

        val retweetButton = findViewById<ImageButton>(R.id.retweet)
        layoutView(retweetButton, itemWidth * 2, currentTop, itemWidth, retweetButton.measuredHeight)

        val likeButton = findViewById<ImageButton>(R.id.like)
        layoutView(likeButton, itemWidth * 3, currentTop, itemWidth, likeButton.measuredHeight)

        val moreButton = findViewById<ImageButton>(R.id.more)
        layoutView(moreButton, itemWidth * 4, currentTop, itemWidth, moreButton.measuredHeight)

        // This advances by the reply button's height, while onMeasure used the more button's, so
        // the totals match only if those heights are equal.
        currentTop += replyButton.getHeightWithMargins()

        val retweetCount = findViewById<TextView>(R.id.retweetCount)
        if (retweetCount.isVisible) {
            // Each count is centred under its button: retweet in slot three, like in slot four.
            // With itemWidth 216 and a count 40 wide, the left edge is 432 + 88 = 520.
            val left = (itemWidth * 2) + (itemWidth - retweetCount.measuredWidth) / 2
            layoutView(retweetCount, left, currentTop, retweetCount.measuredWidth, retweetCount.measuredHeight)
        }

        val likeCount = findViewById<TextView>(R.id.likeCount)
        if (likeCount.isVisible) {
            val left = (itemWidth * 3) + (itemWidth - likeCount.measuredWidth) / 2
            layoutView(likeCount, left, currentTop, likeCount.measuredWidth, likeCount.measuredHeight)
        }

        if (likeCount.isVisible || retweetCount.isVisible) {
            // The height choice here must mirror the one in onMeasure, so that the media below
            // starts where it was measured to start.
            currentTop += (if (likeCount.isVisible) likeCount else retweetCount).getHeightWithMargins()
        }

        val images = findViewById<ImageLayout>(R.id.images)
        if (images.isVisible) {
            // Images and video run edge to edge, from 0 to the full width, ignoring the paddings.
            layoutView(images, 0, currentTop, right - left, images.measuredHeight)
            currentTop += images.getHeightWithMargins()
        }

        val video = findViewById<VideoLayout>(R.id.video)
        if (video.isVisible) {
            layoutView(video, 0, currentTop, right - left, video.measuredHeight)
            currentTop += video.getHeightWithMargins()
        }

        val source = findViewById<TextView>(R.id.source)
        val sourceRight = (right - left) - paddingRight
        // The source is right-aligned against the right padding, like the timestamp.
        layoutView(source, sourceRight - source.getMeasuredWidthWithMargins(), currentTop, source.measuredWidth, source.measuredHeight)
    }


    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        // MarginLayoutParams is required because measureChildWithMargins and the margin helpers
        // read margins from every child.
        return MarginLayoutParams(context, attrs)
    }


    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Sets the content, click handlers and visibility of each child from the tweet; measure and
     * layout then follow whichever children it left visible. The click lambdas capture this tweet,
     * so a view that is reused must be rebound.
     */
    fun bindTo(tweet: Tweet) {

        findViewById<TextView>(R.id.username).text = tweet.user.name
        findViewById<TextView>(R.id.userScreenName).text = "@${tweet.user.screenName}"

        @Suppress("DEPRECATION")
        findViewById<TextView>(R.id.source).text = Html.fromHtml("via ${tweet.source}").toString()
        findViewById<TextView>(R.id.source).setOnClickListener {
            onEventListener(TweetViewEvent.SourceClick)
        }

        // Entity clicks inside the styled text are forwarded as DisplayEntityClick events.
        val text = buildStyledText(tweet, colorAccent, emojiStyle) {
            onEventListener(TweetViewEvent.DisplayEntityClick(it))
        }

        val mainText = findViewById<ClickableTextView>(R.id.text)
        // Blank text hides the view entirely, so measure and layout skip it instead of leaving an
        // empty line.
        if (text.isNotBlank()) {
            mainText.visibility = View.VISIBLE
            mainText.text = text
        } else {
            mainText.visibility = View.GONE
        }
        findViewById<TextView>(R.id.timestamp).text = dateFormatter.format(tweet.time)

        val user = tweet.user
        val profileImage = findViewById<AvatarView>(R.id.profileImage)
        user.showProfileImage(context, profileImage)


        if (tweet.user.isVerified) {
            findViewById<ImageView>(R.id.verifiedBadge).visible()
        } else {
            findViewById<ImageView>(R.id.verifiedBadge).gone()
        }

        // This sets the initial tint; hosts can call the same two methods later to update a button
        // without rebinding.
        renderRetweet(tweet.isRetweetedByMe)
        renderLike(tweet.isFavoritedByMe)

        if (tweet.isRetweet) {
            findViewById<View>(R.id.retweetedBy).visibility = View.VISIBLE

            (findViewById<View>(R.id.retweetedBy) as RetweeterView).bindTo(tweet.retweeter)
        } else {
            findViewById<View>(R.id.retweetedBy).visibility = View.GONE
        }

        // The web-preview check below reads the visibility of these three views, so these bind
        // calls must run before it.
        findViewById<ImageLayout>(R.id.images).bindTo(tweet)
        findViewById<VideoLayout>(R.id.video).bindTo(tweet)
        (findViewById<View>(R.id.quotedTweet) as QuotedTweetView).bindTo(tweet.quoteTweet)

        val webPreview = findViewById<View?>(R.id.webPreview)
        if (webPreview != null) {

            // The web preview is shown only when no other media is attached
            if (showWebPreviews
                    && findViewById<VideoLayout>(R.id.video).isNotVisible
                    && findViewById<ImageLayout>(R.id.images).isNotVisible
                    && findViewById<View>(R.id.quotedTweet).isNotVisible) {
                // Only the first UrlEntity is used. A null or empty entity list hides the preview.
                val entity = tweet.displayEntities?.firstOrNull { it is UrlEntity }
                if (entity != null) {
                    WebPreviewManager.startDownload(entity as UrlEntity, webPreview as WebPreviewLayout)
                } else {
                    webPreview.gone()
                }
            } else {
                webPreview.gone()
            }
        }

        // A count of zero hides the view; any positive count is shown in short form.
        if (tweet.retweetCount > 0) {
            findViewById<TextView>(R.id.retweetCount).text = toShortString(tweet.retweetCount)
            findViewById<TextView>(R.id.retweetCount).visibility = View.VISIBLE

            // The pop-in runs on every bind that shows a count, not only the first one.
            animateCountView(findViewById<TextView>(R.id.retweetCount))

            findViewById<TextView>(R.id.retweetCount).setOnClickListener {
                // The context must be an AppCompatActivity, or this cast throws when the count is
                // clicked.
                val fm = (context as AppCompatActivity).supportFragmentManager
                RetweetersDialog.newInstance(tweet.id).show(fm, null)
            }
        } else {
            findViewById<TextView>(R.id.retweetCount).visibility = View.GONE
        }

        if (tweet.favoriteCount > 0) {
            findViewById<TextView>(R.id.likeCount).text = toShortString(tweet.favoriteCount)
            findViewById<TextView>(R.id.likeCount).visibility = View.VISIBLE

            animateCountView(findViewById<TextView>(R.id.likeCount))

            findViewById<TextView>(R.id.likeCount).setOnClickListener {
                val fm = (context as AppCompatActivity).supportFragmentManager
                LikesDialog.newInstance(tweet.id).show(fm, null)
            }
        } else {
            findViewById<TextView>(R.id.likeCount).visibility = View.GONE
        }
    }


    /**
     * The accent tint marks a tweet the current user has retweeted; otherwise any tint is removed.
     */
    fun renderRetweet(isRetweetedByMe: Boolean) {
        if (isRetweetedByMe) {
            findViewById<ImageButton>(R.id.retweet).tint(colorAccent)
        } else {
            findViewById<ImageButton>(R.id.retweet).clearTint()
        }
    }

    /**
     * Same rule for the like button: the accent tint when liked by the current user, and no tint
     * otherwise.
     */
    fun renderLike(isLikedByMe: Boolean) {
        if (isLikedByMe) {
            findViewById<ImageButton>(R.id.like).tint(colorAccent)
        } else {
            findViewById<ImageButton>(R.id.like).clearTint()
        }
    }

    /**
     * Waits for the next pre-draw, when the view has been laid out, and only then starts the scale
     * animation.
     */
    private fun animateCountView(view: View) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so the animation starts once per call, not on
                // every frame.
                view.viewTreeObserver.removeOnPreDrawListener(this)
                // The view starts at 10% scale and grows to full size over 600 ms, with the
                // overshoot interpolator briefly going past full size.
                view.scaleX = 0.1f
                view.scaleY = 0.1f
                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(OvershootInterpolator())
                        .setDuration(600)
                // Returning true lets the current frame draw.
                return true
            }
        })
    }
}
