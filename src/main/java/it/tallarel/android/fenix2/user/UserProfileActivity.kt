/*
 * Shows the profile of a Twitter account: banner, avatar, clickable bio, location, website, join
 * date, a tab per content page with counts, a follow button and menu toggles for mute, block,
 * retweets, favorite and list membership. onCreate reads either a parcelled User or a screen name
 * from the intent, and setup starts background loads on the io scheduler. Results come back on the
 * main thread, where processInfo stores the user and calls updateUi and then updateTabs. The
 * `user` and `isFollowed` fields are shared by the menu, the follow button and the toggles. Most
 * subscriptions go into uiSubscriptions, which is released in onDestroy.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.bumptech.glide.Glide
import com.twitter.Extractor

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.user.ManageUserListsDialog.ListMembership
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.getColor as getThemeColor
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.switchOnContent
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_user_profile.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.Relationship

/**
 * Companion start sends the signed-in account to ProfileActivity instead, so this screen is
 * normally opened for other accounts.
 */
class UserProfileActivity : AppCompatActivity() {

    /**
     * Null until setup gets a parcelled user or the first network result arrives; until then the
     * follow button and the user-bound menu actions do nothing.
     */
    private var user: User? = null
    /**
     * Last follow state passed to updateFriendshipUi; a click on the button requests the opposite
     * of this value.
     */
    private var isFollowed: Boolean = false

    /**
     * Handed to UserProfileAdapter so its pages can open the shared peek overlay with an event.
     */
    private val onPeek = { event: PeekEvent -> viewPager.peekLayout.show(event) }

    private val favoriteUsers: FavoriteUsers = FenixApp.database.favoriteUsers
    private val userStore = FenixApp.database.userStore
    private val filters = FenixApp.database.filters
    private val twitterClient = FenixApp.api.twitterClient()
    private val currentAccount = FenixApp.settings.currentAccount
    /**
     * Unsubscribed in onDestroy so that later network results do not update views of a destroyed
     * activity.
     */
    private val uiSubscriptions = CompositeSubscription()
    private val mediaEntityDownloader = MediaEntityDownloader(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The title starts hidden and only fades in once the app bar collapses past the scrim
        // trigger.
        toolbarTitle.alpha = 0f

        viewPager.offscreenPageLimit = 1

        collapsingToolbar.scrimAnimationDuration = 200
        // verticalOffset is 0 when expanded and negative while collapsing, so height plus offset
        // is the visible height; e.g. height 600 and offset -450 leave 150, and with a trigger of
        // 200 the user info fades out and the title fades in.
        appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            if ((collapsingToolbar.height + verticalOffset) < collapsingToolbar.scrimVisibleHeightTrigger) {
                userInfo.animate().setDuration(100).alpha(0f)
                toolbarTitle.animate().setDuration(200).alpha(1f)
            } else {
                userInfo.animate().setDuration(200).alpha(1f)
                toolbarTitle.animate().setDuration(100).alpha(0f)
            }
        }
        updateFriendship.setOnClickListener { v ->
            user?.let {
                updateFriendship(it.id, !isFollowed)
            }
        }

        viewPager.peekLayout.onPeekAction = {
            when (it) {
                is PeekAction.OpenImage -> {
                    val entity = it.entity
                    val tweet = it.tweet
                    // Opening an image needs both the entity and its tweet, as routeEntity takes
                    // both.
                    if (entity != null && tweet != null) {
                        routeEntity(entity, tweet)?.run(this@UserProfileActivity)
                    }
                }
                is PeekAction.SaveImage -> it.entity?.let { entity -> mediaEntityDownloader.save(entity) }
                is PeekAction.ShareImage -> it.entity?.share(this@UserProfileActivity)
                is PeekAction.LikeTweet -> it.tweet?.let { tweet -> toggleLike(tweet) }
            }
        }

        // With neither extra there is nothing to load, so the activity closes at once.
        if (intent.hasExtra("user")) {
            val extra: User = intent.getParcelableExtra("user")
            setup(extra)
        } else if (intent.hasExtra("userScreenName")) {
            val extra = intent.getStringExtra("userScreenName")
            setup(extra)
        } else {
            finish()
        }
    }

    /**
     * Sends the like toggle for the current account and updates the tweet in the tweet store and
     * mentions store through the Tweet extension.
     */
    fun toggleLike(tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        tweet.toggleLike(
            accountId = currentAccount.id,
            client = twitterClient,
            tweetsStore = tweetStore,
            mentions = mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Only a page that is a BaseTweetsView receives the updated tweet. Other pages
                    // ignore the result. The page is looked up by position, as the pager's child
                    // order changes while swiping.
                    val view = (viewPager.adapter as UserProfileAdapter?)?.get(viewPager.currentItem)
                    if (view is BaseTweetsView) {
                        view.updateTweet(it)
                    }
                },
                { Timber.e(it, "Cannot toggle like") }
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        uiSubscriptions.unsubscribe()
    }

    /**
     * On success the returned user replaces the field and the button shows the requested state,
     * not one read back from the server.
     */
    private fun updateFriendship(userId: Long, follow: Boolean) {
        // A failed request emits nothing, so the button keeps the state that still holds.
        Observable.defer { Observable.just(twitterClient.updateFriendship(userId, follow)) }
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext { _ -> Observable.empty<User>() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    user = it
                    updateFriendshipUi(follow)
                }
                .addTo(uiSubscriptions)
    }

    /**
     * Titles come from the local stores, and each toggle below calls invalidateOptionsMenu so this
     * runs again with the new state; while user is null the menu keeps its default titles.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_user_profile, menu)

        user?.let {
            val retweetsDisabled = userStore.areRetweetsDisabled(currentAccount.id, it.id)
            val isBlocked = userStore.isBlocked(currentAccount.id, it.id)
            // isMuted returns the matching filter or null, so a non-null result means muted.
            val isMuted = filters.isMuted(it) != null
            val isFavoriteUser = favoriteUsers.isFavorited(currentAccount.id, it.id)

            menu?.findItem(R.id.action_block)?.setTitle(if (isBlocked) R.string.unblock else R.string.block)
            menu?.findItem(R.id.action_mute)?.setTitle(if (isMuted) R.string.unmute else R.string.mute)
            menu?.findItem(R.id.action_disable_retweets)?.setTitle(if (retweetsDisabled) R.string.turn_on_retweets else R.string.turn_off_retweets)
            menu?.findItem(R.id.action_favorite_user)?.setTitle(if (isFavoriteUser) R.string.unfavorite else R.string.favorite)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_tweet -> {
                user?.run { ComposeActivity.start(this@UserProfileActivity, "@$screenName")}
            }
            R.id.action_message -> {
                user?.run { ConversationDetailActivity.start(this@UserProfileActivity, this) }
            }
            R.id.action_mute -> {
                user?.run { toggleMuteStatus(this) }
            }
            R.id.action_block -> {
                user?.run { toggleBlockStatus(this) }
            }
            R.id.action_disable_retweets -> {
                user?.run { toggleRetweets(this) }
            }
            R.id.action_favorite_user -> {
                user?.let { toggleFavorite(it) }
            }
            R.id.action_manage_lists -> {
                // newInstance can return null, so the save callback and show are both skipped in
                // that case.
                val dialog = ManageUserListsDialog.newInstance(user)
                dialog?.onSave = { user, oldResult, newResult ->
                    updateListsMemberships(user, oldResult, newResult)
                }
                dialog?.show(supportFragmentManager, null)
            }
        }
        // Only home returns early; every other item also falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Compares the lists dialog's result before and after editing and sends one add or remove
     * request per list whose membership changed.
     */
    private fun updateListsMemberships(user: User?,
                                       oldResult: List<ListMembership>?,
                                       newResult: List<ListMembership>?) {
        user ?: return
        oldResult ?: return
        newResult ?: return
        Observable.defer {
            newResult
                    .filter { newMembership ->
                        oldResult.firstOrNull { it.list.id == newMembership.list.id }?.isMember != newMembership.isMember
                    }.forEach { item ->
                        if (item.isMember) {
                            twitterClient.addUserToList(user, item.list)
                        } else {
                            twitterClient.removeUserFromList(user, item.list)
                        }
                    }

            // The requests run one after another on the io thread; a thrown exception stops the
            // remaining ones and shows the failure toast, while requests already sent stay
            // applied.
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            shortToast(this, R.string.lists_updated)
                        },
                        {
                            shortToast(this, R.string.cannot_update_lists)
                        }
                )
                .addTo(uiSubscriptions)
    }

    /**
     * Only the local favorite store is changed; the menu is refreshed so the title flips.
     */
    private fun toggleFavorite(user: User) {
        val isFavorited = favoriteUsers.isFavorited(currentAccount.id, user.id)
        if (isFavorited) {
            favoriteUsers.remove(currentAccount.id, user.id)
            shortToast(this, getString(R.string.user_removed_from_favorites, user.screenName))
        } else {
            favoriteUsers.add(currentAccount.id, user)
            shortToast(this, getString(R.string.user_added_to_favorites, user.screenName))
        }
        invalidateOptionsMenu()
    }

    /**
     * Muting adds a user filter keyed by id and screen name; unmuting deletes the filter found by
     * isMuted.
     */
    private fun toggleMuteStatus(user: User) {
        val currentFilter = filters.isMuted(user)
        if (currentFilter != null) {
            filters.delete(currentFilter.id)
            shortToast(this, getString(R.string.user_unmuted, user.screenName))
        } else {
            val filter = Filter.User(userId = user.id, userScreenName = user.screenName)
            filters.add(filter)
            shortToast(this, getString(R.string.user_muted, user.screenName))
        }
        invalidateOptionsMenu()
    }

    private fun toggleBlockStatus(user: User) {
        val isBlocked = userStore.isBlocked(currentAccount.id, user.id)
        if (isBlocked) {
            userStore.removeBlockedUser(currentAccount.id, user.id)
            shortToast(this, getString(R.string.user_unblocked, user.screenName))
        } else {
            userStore.addBlockedUser(currentAccount.id, user)
            shortToast(this, getString(R.string.user_blocked, user.screenName))
        }
        // The local block state is written first, and the service is then started with the new
        // state, which is the negation of the state read above.
        UserBlockService.start(this, currentAccount.id, user.id, !isBlocked)

        // updateFriendshipUi reads the block state just written, so the button switches between
        // the disabled blocked label and follow or unfollow.
        updateFriendshipUi(isFollowed) // To update follow button
        invalidateOptionsMenu() // To update menu item
    }

    private fun toggleRetweets(user: User) {
        val retweetsDisabled = userStore.areRetweetsDisabled(currentAccount.id, user.id)
        if (retweetsDisabled) {
            userStore.enableRetweets(currentAccount.id, user.id)
            shortToast(this, getString(R.string.user_retweets_enabled, user.screenName))
        } else {
            userStore.disableRetweets(currentAccount.id, user.id)
            shortToast(this, getString(R.string.user_retweets_disabled, user.screenName))
        }
        // Same order as blocking: local store first, then the service with the new state, i.e.
        // enabled becomes disabled and the reverse.
        NoRetweetsService.start(this, currentAccount.id, user.id, !retweetsDisabled)

        invalidateOptionsMenu() // To update menu item
    }

    /**
     * Nothing is shown until the network answers; a null name starts no load and leaves the
     * activity open but empty.
     */
    private fun setup(userScreenName: String?) {
        userScreenName?.apply {
            getUserInfo(this)
            getFriendship(this)
        }
    }

    /**
     * The parcelled user is shown at once, then refreshed by id; the friendship is looked up by
     * screen name.
     */
    private fun setup(user: User) {
        updateUi(user)
        getUserInfo(user.id)
        getFriendship(user.screenName)
    }

    /**
     * Called from setup and again on each processInfo result, so each call builds a new adapter,
     * rebinds the tabs, resets their custom views and adds another reselect listener.
     */
    internal fun updateUi(user: User) {
        this.user = user
        Glide.with(this)
                .load(user.backgroundImage)
                .into(banner)
        user.showProfileImage(this, profileImage)
        profileImage.setOnClickListener {
            SingleImageActivity.start(this, user, profileImage)
        }

        if (user.isVerified) {
            verifiedBadge.visible()
        } else {
            verifiedBadge.gone()
        }
        username.text = user.name
        userScreenName.text = "@${user.screenName}"
        toolbarTitle.text = user.name
        val adapter = UserProfileAdapter(this, user, onPeek)
        viewPager.adapter = adapter
        tabs.setupWithViewPager(viewPager)
        initTabs()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting a tab scrolls that page to the top; the cast requires the page to
                // implement Scrollable.
                tab?.position?.let { adapter.get(it) }?.let { (it as Scrollable).scrollToTop() }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }
        })
    }

    private fun getUserInfo(userId: Long) {
        Observable.defer {
            Observable.just(twitterClient.getUser(userId))
        }.subscribeOn(Schedulers.io())
                .processInfo()

    }

    private fun getUserInfo(userScreenName: String) {
        Observable.defer {
            Observable.just(twitterClient.getUser(userScreenName))
        }.subscribeOn(Schedulers.io())
                .processInfo()
    }

    /**
     * Errors are swallowed into an empty stream, so a failed load leaves the screen as it was.
     * doOnNext runs on the io thread and stores the user under the client's account before the
     * main thread updates the views.
     */
    private fun Observable<twitter4j.User>.processInfo() {
        onErrorResumeNext { Observable.empty<twitter4j.User>() }
                .doOnNext {
                    FenixApp.database.userStore.add(twitterClient.account.id, User.from(it))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user ->
                    updateUi(User.from(user))
                    updateTabs(user)
                    user.description.switchOnContent {
                        description.text = buildClickableDescription(user)
                        description.visible()
                    }
                    user.location.switchOnContent {
                        place.text = it
                        place.visible()
                    }
                    user.urlEntity.displayURL.switchOnContent {
                        website.text = it
                        website.visible()
                        website.setOnClickListener {
                            launchUrl(this@UserProfileActivity, user.urlEntity.url)
                        }

                    }
                    // The month and year follow the device locale, e.g. "Joined Mar 2010" in
                    // English.
                    val dateFormatter = SimpleDateFormat("MMM yyyy", Locale.getDefault())
                    joined.text = "Joined ${dateFormatter.format(user.createdAt)}"
                    joined.visible()
                }
                .addTo(uiSubscriptions)
    }

    /**
     * Finds hashtags, mentions and URLs in the bio, swaps each URL's text for its display form and
     * puts a clickable span on every entity. For URLs, display and expanded forms come from the
     * API's description URL entities matched by the raw URL, falling back to the raw text when
     * none matches.
     */
    internal fun buildClickableDescription(user: twitter4j.User) : SpannableStringBuilder {
        var delta = 0
        val result = SpannableStringBuilder(user.description)
        val entities = Extractor().extractEntitiesWithIndices(user.description)
                .map { entity ->
                    if (entity.type == Extractor.Entity.Type.URL) {
                        val result = Extractor.Entity(entity.start, entity.end, entity.value, entity.type)
                        val urlEntity = user.descriptionURLEntities.firstOrNull { it.url == result.value }
                        result.displayURL = urlEntity?.displayURL ?: entity.value
                        result.expandedURL = urlEntity?.expandedURL ?: entity.value
                        result
                    } else {
                        entity
                    }
                }
        // Converts the clicked description entity to a display entity and opens it
        val onClickListener: (Extractor.Entity) -> Unit = { entity ->
            val displayEntity: DisplayEntity? = when(entity.type) {
                Extractor.Entity.Type.HASHTAG -> HashtagEntity(
                        text = entity.value,
                        startIndex = entity.start,
                        endIndex = entity.end)
                Extractor.Entity.Type.URL -> UrlEntity(
                        url = entity.displayURL,
                        displayUrl = entity.displayURL,
                        resolvedUrl = entity.expandedURL,
                        startIndex = entity.start,
                        endIndex = entity.end)
                // Only the screen name is known from the bio text, so the id is -1 and the screen
                // name also fills the username.
                Extractor.Entity.Type.MENTION -> UserMentionEntity(
                        userId = -1,
                        userScreenName = entity.value,
                        username = entity.value,
                        startIndex = entity.start,
                        endIndex = entity.end)
                else -> null
            }
            if (displayEntity != null) {
                routeEntity(displayEntity)?.run(this@UserProfileActivity)
            }
        }
        // Spans use the theme's accent color resolved through the toolbar's context.
        val spanColor = toolbar.context.getThemeColor(R.attr.colorAccent)
        entities.filterNotNull()
                .forEach {
                    // delta is the total length change of earlier replacements, which keeps
                    // offsets right only while entities come in ascending start order; e.g. a
                    // 23-character URL at 10..33 shown as 13 characters makes delta -10, so an
                    // entity at 40..45 is handled at 30..35.
                    val start = it.start + delta
                    val end = it.end + delta
                    val span = DescriptionEntitySpan(it, spanColor, onClickListener)
                    // Entities whose shifted end falls past the current text are left without a
                    // span.
                    if (end <= result.length) {
                        it.displayURL?.let { text ->
                            result.replace(start, end, text)
                            if (text.isNotBlank()) {
                                result.setSpan(span, start, start + text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                            val newEnd = it.start + text.length
                            delta += (newEnd - it.end)
                        } ?: result.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
        return result
    }

    private fun getFriendship(userScreenName: String) {
        Observable.defer { Observable.just(twitterClient.getFriendship(userScreenName)) }
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext { _ -> Observable.empty<Relationship>() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.isSourceFollowedByTarget) {
                        isFollowingYou.visible()
                    }
                    updateFriendshipUi(it.isSourceFollowingTarget)
                }
                .addTo(uiSubscriptions)
    }

    /**
     * Block state takes priority over follow state; with no user loaded the id is -1, the block
     * check is skipped and only the follow state is shown.
     */
    private fun updateFriendshipUi(isFollowing: Boolean) {
        isFollowed = isFollowing
        val userId = user?.id ?: -1L
        if (userId > 0 && userStore.isBlocked(currentAccount.id, userId)) {
            updateFriendship.setText(R.string.blocked)
            updateFriendship.isEnabled = false
        } else if (isFollowing) {
            updateFriendship.setText(R.string.unfollow)
            updateFriendship.isEnabled = true
        } else {
            updateFriendship.setText(R.string.follow)
            updateFriendship.isEnabled = true
        }
    }

    /**
     * Gives each tab a custom view with a label and a count that share one color list, selected
     * versus default.
     */
    private fun initTabs() {
        val colors = intArrayOf(
                appBarLayout.context.getThemeColor(android.R.attr.textColorPrimary),
                appBarLayout.context.getThemeColor(android.R.attr.textColorSecondary)
        )
        val states = arrayOf(
                intArrayOf(android.R.attr.state_selected), // selected
                intArrayOf() // default
        )
        val tabTextColor = ColorStateList(states, colors)
        for (i in 0..(tabs.tabCount - 1)) {
            val tab = tabs.getTabAt(i)
            tab?.setCustomView(R.layout.view_user_profile_tab)
            val customTab = tab?.customView
            val label = customTab?.findViewById<TextView>(R.id.tabLabel)
            label?.text = tab?.text
            label?.setTextColor(tabTextColor)
            val count = customTab?.findViewById<TextView>(R.id.tabCount)
            // An infinity sign stands in for the count until updateTabs fills it.
            count?.text = "\u221e"
            count?.setTextColor(tabTextColor)
        }
    }

    /**
     * Counts go to fixed tab positions 0, 2, 3 and 4; position 1 gets no count here and keeps its
     * placeholder.
     */
    internal fun updateTabs(user: twitter4j.User) {
        listOf(
                0 to user.statusesCount,
                2 to user.followersCount,
                3 to user.friendsCount,
                4 to user.favouritesCount
        ).forEach {
            updateTabCount(it.first, it.second)
        }
    }

    /**
     * Does nothing if the tab or its count view is missing, for example before initTabs has run.
     */
    private fun updateTabCount(tabPosition: Int, count: Int) {
        val customTab = tabs.getTabAt(tabPosition)?.customView
        val countView = customTab?.findViewById<TextView>(R.id.tabCount)
        countView?.text = count.toShortString()
    }

    /**
     * Opens the entity actions dialog for an entity inside a tweet.
     */
    fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(supportFragmentManager, null)
    }

    companion object {
        /**
         * The own account is matched by id and opens ProfileActivity without extras.
         */
        fun start(context: Context, user: User) {
            val intent =
                    if (FenixApp.settings.currentAccount.id == user.id) {
                        Intent(context, ProfileActivity::class.java)
                    } else {
                        Intent(context, UserProfileActivity::class.java).apply {
                            putExtra("user", user)
                        }
                    }
            context.startActivity(intent)
        }

        fun start(context: Context, userScreenName: String) {
            // The screen names are compared case-sensitively, so "Alice" and "alice" do not match
            // and the second opens this activity.
            val intent = if (FenixApp.settings.currentAccount.screenName == userScreenName) {
                Intent(context, ProfileActivity::class.java)
            } else {
                Intent(context, UserProfileActivity::class.java)
                    .putExtra("userScreenName", userScreenName)
            }
            context.startActivity(intent)
        }
    }
}
