/*
 * Shows a swipeable full-screen pager of tweet images, opened either for one tweet's media entity
 * or for a user's images at a given position. onCreate reads the intent extras to build an
 * ImagePresenter, wires the bottom details sheet and the action buttons, then starts the
 * presenter. The presenter calls back through showImages, renderRetweet, renderLike and
 * shareTweet. showImages installs the ImageAdapter and keeps the details sheet and title in step
 * with the selected page. The shared-element enter transition is held back until the adapter
 * reports an image as loaded.
 */
package it.tallarel.android.fenix2.images

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.tweet.actions.buildTweetDisplayText
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.PagerAdapter
import it.tallarel.android.fenix2.widget.ViewPager
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.extension.toggle
import kotlinx.android.synthetic.main.activity_image.*

class ImageActivity : AppCompatActivity(), ImagePresenter.View {
    companion object {
        /**
         * Casts context to Activity when a view is given, so a non-Activity context with a
         * non-null view throws a ClassCastException; the view becomes the shared element named
         * "tweetImage".
         */
        fun start(context: Context, mediaEntity: MediaEntity, tweet: Tweet, view: View?) {
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra("entity", mediaEntity)
            intent.putExtra("tweet", tweet)
            if (view != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity,
                        view, "tweetImage")
                context.startActivity(intent, options.toBundle())
            } else context.startActivity(intent)
        }

        /**
         * Launches without a shared-element transition; onCreate takes this path whenever the
         * "tweet" extra is absent.
         */
        fun start(context: Context, user: User, position: Int) {
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra("user", user)
            intent.putExtra("position", position)
            context.startActivity(intent)
        }
    }

    // Stays black until onCreate resolves the themed accent; it tints the retweet and like buttons
    // and styles the tweet text.
    private var colorAccent = Color.BLACK

    private lateinit var presenter: ImagePresenter

    private val dateFormatter = RelativeDateFormatter()

    private val mediaEntityDownloader = MediaEntityDownloader(this)

    // Read once when the activity is constructed, then reused for every page's styled text.
    private val emojiStyle = FenixApp.settings.emojiStyle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the layout inflates with the chosen
        // theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        // Hold the shared-element enter transition until the image is laid out; the adapter's
        // loaded callback resumes it through scheduleStartPostponedTransition.
        postponeEnterTransition()
        // Resolved after applyCurrentTheme, so the accent comes from the theme just applied.
        colorAccent = getStyledColor(R.attr.colorAccent)
        setContentView(R.layout.activity_image)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both extras of the tweet launch are read as non-null types, so a tweet extra without an
        // entity extra fails here.
        if (intent.hasExtra("tweet")) {
            val tweet: Tweet = intent.getParcelableExtra("tweet")
            val entity: MediaEntity = intent.getParcelableExtra("entity")
            presenter = ImagePresenter(entity, tweet, this)
        } else {
            val user = intent.getParcelableExtra<User>("user")
            val position = intent.getIntExtra("position", 0)
            presenter = ImagePresenter(user, position, this)
        }

        val detailsSheet = BottomSheetBehavior.from(tweetDetails)
        val detailsView = tweetDetails
        // Once laid out, the collapsed sheet shows only the user info row
        detailsView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself so the peek height is set only on the first pre-draw.
                detailsView.viewTreeObserver.removeOnPreDrawListener(this)
                detailsSheet.peekHeight = userInfo.height
                return true
            }
        })
        detailsSheet.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Any state except collapsed, such as expanded, dragging or settling, turns the
                // arrow to 180 degrees.
                expander.animate().setDuration(200L).rotation(when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> 0f
                    else -> 180f
                })
            }
        })

        expander.setOnClickListener { detailsSheet.toggle() }
        // Reply and quote act on the tweet of the page now shown, while retweet, like and share
        // pass only the page index to the presenter.
        reply.setOnClickListener { ComposeActivity.reply(this, currentItem().first) }
        quote.setOnClickListener { ComposeActivity.quote(this, currentItem().first) }
        retweet.setOnClickListener { presenter.retweet(viewPager.currentItem) }
        like.setOnClickListener { presenter.like(viewPager.currentItem) }
        share.setOnClickListener { presenter.shareTweet(viewPager.currentItem) }

        // Started last, so any view callbacks it makes land on views whose listeners are already
        // wired.
        presenter.start()
    }

    // Receives the adapter's loaded callback. With no layout pending the transition starts at
    // once; otherwise it waits for the element's next pre-draw so it animates toward the final
    // bounds.
    private fun scheduleStartPostponedTransition(sharedElement: View) {
        if (!sharedElement.isLayoutRequested) {
            startPostponedEnterTransition()
        } else {
            sharedElement.viewTreeObserver.addOnPreDrawListener(
                    object : android.view.ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                            startPostponedEnterTransition()
                            return true
                        }
                    })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the presenter after the platform teardown, once per activity lifetime.
        presenter.stop()
    }

    override fun onBackPressed() {
        // After swiping away from the starting page the activity just finishes; only on the
        // starting page does default back handling run, which can play the return transition.
        if (viewPager.currentItem != presenter.initialPosition) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_image, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_share_image -> {
                val entity: MediaEntity = currentItem().second
                entity.share(this)
            }
            R.id.action_save_image -> {
                val entity: MediaEntity = currentItem().second
                mediaEntityDownloader.save(entity)
            }
            R.id.action_view_on_web -> {
                val entity: MediaEntity = currentItem().second
                launchUrl(entity.url)
            }
            else -> {
            }
        }
        // Share, save and view-on-web fall through to the superclass result rather than returning
        // true.
        return super.onOptionsItemSelected(item)
    }

    // Relies on showImages having installed an ImageAdapter; before that the adapter is null and
    // the cast throws.
    private fun currentItem(): Pair<Tweet, MediaEntity> =
            (viewPager.adapter as ImageAdapter).get(viewPager.currentItem)

    override fun shareTweet(tweet: Tweet) {
        sharePlainText(tweet.buildTweetDisplayText(),
                getString(R.string.tweet_from, tweet.user.screenName))
    }

    // An empty list closes the activity. For an out-of-range index the details fall back to the
    // first entry, e.g. initialPosition 5 with 3 entities shows entities[0]'s tweet.
    override fun showImages(initialPosition: Int, entities: List<Pair<Tweet, MediaEntity>>) {
        if (entities.isEmpty()) {
            finish()
        } else {
            val tweet = if (initialPosition < 0 || initialPosition >= entities.size) {
                entities[0].first
            } else {
                entities[initialPosition].first
            }
            // The adapter gets the tap toggle, the transition trigger and a way to finish the
            // activity.
            viewPager.adapter = ImageAdapter(entities = entities,
                    initialPosition = initialPosition,
                    onTap = toggleDetailView,
                    loaded = ::scheduleStartPostponedTransition,
                    finish = { finish() })
            updateTweetView(tweet)
            // Set after the adapter exists, since the pager has no pages to select before that.
            viewPager.currentItem = initialPosition
            updateTitle(initialPosition, entities.size)

            // Keeps the details sheet and title matched to each newly selected page, indexing the
            // same list given to the adapter.
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    updateTweetView(entities[position].first)
                    updateTitle(position, entities.size)
                }
            })
        }
    }

    // Accent tint marks a tweet retweeted by the current user; otherwise any tint is cleared.
    override fun renderRetweet(retweetedByMe: Boolean) {
        if (retweetedByMe) {
            retweet.tint(colorAccent)
        } else {
            retweet.clearTint()
        }
    }

    // Same rule as renderRetweet, applied to the like button.
    override fun renderLike(favoritedByMe: Boolean) {
        if (favoritedByMe) {
            like.tint(colorAccent)
        } else {
            like.clearTint()
        }
    }

    // Called for each shown page; the click listeners are replaced each time so they open the
    // current tweet's user and detail.
    private fun updateTweetView(tweet: Tweet) {
        tweet.user.showProfileImage(this, profileImage)
        this.username.text = tweet.user.name
        this.userScreenName.text = "@${tweet.user.screenName}"
        if (tweet.user.isVerified) {
            verifiedBadge.visible()
        } else {
            verifiedBadge.gone()
        }

        val styledText = tweet.buildStyledText(colorAccent, emojiStyle)
        // Hides the text view when the styled text is blank, e.g. a tweet with media only.
        if (styledText.isNotBlank()) {
            text.visibility = View.VISIBLE
            text.text = styledText
        } else {
            text.visibility = View.GONE
        }
        timestamp.text = dateFormatter.format(tweet.time)

        profileImage.setOnClickListener { UserProfileActivity.start(this, tweet.user) }
        text.setOnClickListener { TweetDetailActivity.start(this, tweet) }

        renderRetweet(tweet.isRetweetedByMe)
        renderLike(tweet.isFavoritedByMe)
    }

    // Shows a 1-based position: page 0 of 3 formats the pager title with 1 and 3; a single image
    // leaves the title empty.
    private fun updateTitle(currentPosition: Int, total: Int) {
        if (total > 1) {
            title = getString(R.string.image_pager_title, currentPosition + 1, total)
        } else {
            title = ""
        }
    }

    // Passed to the adapter as onTap. When the details are showing, a tap hides the action bar,
    // goes fullscreen and removes the sheet; the next tap restores all three, and clearing the
    // flags to 0 leaves the system bars visible.
    private val toggleDetailView: () -> Unit = {
        if (tweetDetails.isVisible()) {
            supportActionBar?.hide()
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            tweetDetails.gone()
        } else {
            supportActionBar?.show()
            window.decorView.systemUiVisibility = 0
            tweetDetails.visible()
        }
    }
}
