/*
 * Shows the signed-in account's profile. The header is filled at once from the stored account;
 * then fresh account info is fetched on an io thread and saved, and back on the main thread the
 * header is redrawn and cards are appended to the content container. The cards are tweets, likes
 * (when there are any), followers, following and blocked users. Every Rx subscription goes into
 * one CompositeSubscription, which is cancelled when the window detaches. The edit menu item opens
 * a dialog whose callback uploads images and profile fields on an io thread, stores the result and
 * redraws the header.
 */
package it.tallarel.android.fenix2.profile

import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.switchOnContent
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_profile.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import twitter4j.TwitterException
import twitter4j.User

class ProfileActivity : AppCompatActivity() {

    /**
     * Holds every subscription this screen opens (account fetch, user queries, profile update) so
     * that they are all cancelled together in onDetachedFromWindow.
     */
    private val subscriptions = CompositeSubscription()
    /**
     * Client for the default account, made when the activity is constructed; update() instead
     * builds a client for the account it is given.
     */
    private val twitterClient = FenixApp.api.twitterClient()


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // from the layout pick it up.
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The scrim fades over 200 ms as the toolbar collapses.
        collapsingToolbar.setScrimAnimationDuration(200)

        toolbarTitle.alpha = 0f
        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses. With a totalScrollRange of 300, an offset of -300 fades the title in, while
        // -299 keeps it hidden, so the title only appears once the bar is fully collapsed.
        appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            if (-verticalOffset >= appBarLayout.totalScrollRange)
                toolbarTitle.animate().alpha(1f)
            else
                toolbarTitle.animate().alpha(0f)
        }

        // The stored account lets the header show something before the network call returns.
        val user = FenixApp.settings.currentAccount

        updateBasicInfo(user)

        // The blocking accountInfo() call runs on the io scheduler when subscribed. The map step
        // runs there too, so the database write also stays off the main thread.
        Observable.defer<User> { Observable.just(twitterClient.accountInfo()) }
                .subscribeOn(Schedulers.io())
                .map {
                    // The stored tokens are kept and combined with the freshly fetched user to
                    // build the new account.
                    val updated = Account.from(user.accessToken, user.accessTokenSecret, it)
                    FenixApp.database.accountStore.update(updated)
                    // Both values go forward: the account redraws the header and supplies the id
                    // for the user queries, and the raw User supplies the counts and dates the
                    // cards read.
                    Pair<Account, User>(updated, it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val (account, info) = it
                    updateBasicInfo(account)
                    updateInfo(account, info)
                }, {
                    // On failure the error is only logged, so the header keeps the stored values
                    // and no cards are added.
                    Timber.e(it, "Cannot retrieve account info")
                })
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.unsubscribe()
    }

    private fun updateBasicInfo(account: Account) {
        Glide.with(this).load(account.backgroundUrl)
                .into(banner)
        Glide.with(this).load(account.profileImageUrl)
                .into(profileImage)
        username.text = account.name
        userScreenName.text = "@${account.screenName}"
        toolbarTitle.text = account.name
        // The badge is set both ways because this method runs again after the fetch and after an
        // edit, when the flag may have changed.
        when {
            account.isVerified -> verifiedBadge.visible()
            else -> verifiedBadge.gone()
        }

        switchOnContent(account.description) {
            description.text = account.description
            description.visible()
        }
        switchOnContent(account.location) {
            place.text = it
            place.visible()
        }
        switchOnContent(account.website) {
            website.text = it
            website.visible()
            // Tapping the website text opens that address through launchUrl.
            website.setOnClickListener { _ -> launchUrl(this, it) }
        }
    }



    /**
     * Bolds only the first occurrence of src in dst, and does nothing if src is absent. For "You
     * tweeted 5 times since May 2015." and src "5", the index is 12, so characters 12 to 13 become
     * bold. With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins it, but text added
     * at its end does not.
     */
    fun setBoldSpan(dst: Spannable, src: String) {
        val index = dst.indexOf(src)
        if (index > -1) {
            dst.setSpan(StyleSpan(Typeface.BOLD), index, index + src.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    private fun updateInfo(account: Account, info: User) {
        // The tweets, likes, followers and following cards are added here in call order. The
        // blocked-users card is only added when its query emits.
        addTweetsCard(info)
        // Only the likes card depends on a count being positive; the tweets card is always added.
        if (info.favouritesCount > 0)
            addLikesCard(info)
        addFollowersCard(account, info.followersCount)
        addFollowingCard(account, info.friendsCount)
        addBlockedUsersCard(account)

        Timber.d("Listed # ${info.listedCount}")
    }

    private fun addBlockedUsersCard(account: Account) {
        // A card is built only when the list emits and is non-empty. Otherwise nothing is added
        // for blocked users.
        FenixApp.database.userStore.getBlockedUsers(account.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.isNotEmpty()) {
                        val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
                        val label = view.findViewById(R.id.text) as TextView
                        val button = view.findViewById(R.id.action) as Button
                        val list = view.findViewById(R.id.list) as RecyclerView

                        // At most 8 avatars are shown, and the button is hidden when they all fit.
                        // With 5 blocked users, max is 5 and the button is gone. With 12, max is
                        // 8, the button stays and the list shows the first 8.
                        val max = Math.min(8, it.size)
                        if (it.size <= max)
                            button.gone()

                        // The plural form is chosen by the count, and the same count is formatted
                        // into the text, so setBoldSpan can find its digits.
                        val str = resources.getQuantityString(R.plurals.account_blocked_users, it.size, it.size)
                        val bold = SpannableString(str)
                        setBoldSpan(bold, it.size.toString())
                        label.text = bold

                        button.text = "All blocked users"

                        list.addItemDecoration(UserAvatarDecorator(this))
                        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                        // subList shares the backing list and holds the first max entries.
                        list.adapter = UserAvatarAdapter(it.subList(0, max), true)
                        content.addView(view)

                        button.setOnClickListener {
                            ProfileDetailsActivity.start(this, R.string.blocked_users)
                        }
                    }
                }
                .addTo(subscriptions)
    }

    /**
     * The card is added right away. For a non-zero count, the avatar list gets its adapter later,
     * when getFollowers emits on the main thread.
     */
    private fun addFollowersCard(account: Account, followersCount: Int) {
        val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
        val label = view.findViewById(R.id.text) as TextView
        val button = view.findViewById(R.id.action) as Button
        val list = view.findViewById(R.id.list) as RecyclerView

        button.setOnClickListener { ProfileDetailsActivity.start(this, R.string.followers) }
        val max = 8

        // A count of zero shows a message instead, and hides both the button and the avatar list.
        when (followersCount) {
            0 -> {
                label.text = getString(R.string.you_have_no_followers)
                button.gone()
                list.gone()
            }
            else -> {
                val str = resources.getQuantityString(R.plurals.account_followers, followersCount, followersCount)
                val bold = SpannableString(str)
                setBoldSpan(bold, followersCount.toString())
                label.text = bold

                button.text = "All followers"

                list.addItemDecoration(UserAvatarDecorator(this))
                list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

                // The account id and the limit of 8 are passed to the store; the followers it
                // emits replace the adapter.
                FenixApp.database.userStore.getFollowers(account.id, max)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            list.adapter = UserAvatarAdapter(it)
                        }
                        .addTo(subscriptions)
            }
        }

        content.addView(view)
    }

    /**
     * Built the same way as the followers card, using the friends count, the following query and
     * its own texts.
     */
    private fun addFollowingCard(account: Account, friendCount: Int) {
        val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
        val label = view.findViewById(R.id.text) as TextView
        val button = view.findViewById(R.id.action) as Button
        val list = view.findViewById(R.id.list) as RecyclerView

        val max = 8

        button.setOnClickListener { ProfileDetailsActivity.start(this, R.string.following) }

        when (friendCount) {
            0 -> {
                label.text = getString(R.string.you_follow_noone)
                button.gone()
                list.gone()
            }
            else -> {
                val str = resources.getQuantityString(R.plurals.account_following, friendCount, friendCount)
                val bold = SpannableString(str)
                setBoldSpan(bold, friendCount.toString())
                label.text = bold

                button.text = "All friends"

                list.addItemDecoration(UserAvatarDecorator(this))
                list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

                // The following list for this account, with the same limit of 8, fills the avatar
                // list once it emits.
                FenixApp.database.userStore.getFollowing(account.id, max)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            list.adapter = UserAvatarAdapter(it)
                        }
                        .addTo(subscriptions)
            }
        }

        content.addView(view)
    }

    /**
     * The text is chosen by comparing the status count as a string against "0" and "1". So 0
     * invites a first tweet, 1 uses singular wording, and any other count, such as 42, gives "You
     * tweeted 42 times since March 2012." with both parts bolded.
     */
    private fun addTweetsCard(info: User) {
        // Full month name and year in the default locale, for example "March 2012", taken from the
        // account's creation date.
        val formatter = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

        val view = layoutInflater.inflate(R.layout.view_profile_card, content, false)
        val button = view.findViewById(R.id.action) as Button

        val statusCount = info.statusesCount.toString()
        val created = formatter.format(info.createdAt)

        // The default action opens the tweets list; the "0" branch replaces it with the compose
        // screen.
        button.setOnClickListener { ProfileDetailsActivity.start(this, R.string.tweets) }

        val statusText = when (statusCount) {
            "0" -> {
                button.setOnClickListener { ComposeActivity.start(this) }
                button.text = "Send your first tweet"

                val str = "You never tweeted since $created."
                val bold = SpannableString(str)
                setBoldSpan(bold, created)
                bold
            }
            "1" -> {
                button.text = "View tweet"
                val bold: SpannableString
                // The user's status can be null. When it is, the relative time of the tweet is
                // left out of the text.
                if (info.status != null) {
                    val dateFormatter = RelativeDateFormatter()
                    val date = info.status.createdAt
                    val tweeted = dateFormatter.format(date)

                    val str = "You tweeted only one time since $created.\nYour first tweet was sent $tweeted."
                    bold = SpannableString(str)
                    setBoldSpan(bold, created)
                    setBoldSpan(bold, tweeted)
                } else {
                    val str = "You only tweeted one time since $created."
                    bold = SpannableString(str)
                    setBoldSpan(bold, created)
                }

                bold
            }
            else -> {
                button.text = "All my tweets"
                // A builder is used because a line may be appended after the spans are set. The
                // spans already set stay on their characters.
                val bold = SpannableStringBuilder("You tweeted $statusCount times since $created.")
                setBoldSpan(bold, statusCount)
                setBoldSpan(bold, created)
                if (info.status != null) {
                    val dateFormatter = RelativeDateFormatter()
                    val date = info.status.createdAt
                    val tweeted = dateFormatter.format(date)
                    bold.append("\nYour last tweet was sent $tweeted.")
                    // The relative time is searched from the start, so it is bolded where it first
                    // appears in the combined text.
                    setBoldSpan(bold, tweeted)
                }
                bold
            }
        }

        (view.findViewById(R.id.text) as TextView).text = statusText

        content.addView(view)
    }

    private fun addLikesCard(info: User) {
        val view = layoutInflater.inflate(R.layout.view_profile_card, content, false)
        val button = view.findViewById(R.id.action) as Button

        val totalLikes = info.favouritesCount.toString()

        button.setOnClickListener { ProfileDetailsActivity.start(this, R.string.likes) }
        button.text = "View likes"

        // The caller only gets here with a positive count. "1" gets singular text with no bold,
        // and any other count is bolded inside the sentence.
        val likesText = when (totalLikes) {
            "1" -> {
                val str = "You liked one tweet."
                SpannableString(str)
            }
            else -> {
                val str = "You liked $totalLikes tweets."
                val bold = SpannableStringBuilder(str)
                setBoldSpan(bold, totalLikes)
                bold
            }
        }

        (view.findViewById(R.id.text) as TextView).text = likesText

        content.addView(view)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up finishes the activity. The edit item opens the dialog and then still returns the
        // superclass result.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_edit_profile -> {
                val account = FenixApp.settings.currentAccount
                val dialog = ProfileEditorDialog.newInstance(account)
                // The callback's parameters match updateProfile, so the dialog's values go
                // straight into the update.
                dialog.onUpdate = ::updateProfile
                dialog.show(supportFragmentManager, null)
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on the main thread from the dialog. A toast is shown first, then the network work is
     * started.
     */
    private fun updateProfile(account: Account, name: String, description: String, location: String, url: String, avatarUri: Uri?, bannerUri: Uri?) {
        shortToast(R.string.updating_profile)
        // defer makes update() run when subscribed, on the io thread, instead of eagerly on the
        // main thread. cache() keeps the update running when the screen closes; closing drops
        // only its result on screen, with the other subscriptions.
        Observable.defer<Account> {
                    Observable.just(update(account, avatarUri, bannerUri, name, description, location, url))
                }
                .subscribeOn(Schedulers.io())
                .cache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    shortToast(R.string.profile_updated)
                    updateBasicInfo(it)
        }
                , {
                    // A TwitterException shows the API's own message; any other error shows a
                    // generic string.
                    when(it) {
                        is TwitterException -> shortToast(it.errorMessage)
                        else -> shortToast(R.string.cannot_update_profile)
                    }
                    // Every failure is both reported to Crashlytics and logged.
                    Crashlytics.logException(it)
                    Timber.e(it, "Cannot update profile")
        })
                .addTo(subscriptions)
    }

    /**
     * Runs on the io thread: avatar first, then banner, then the text fields. The updated account
     * is stored and returned.
     */
    private fun update(account: Account, avatarUri: Uri?, bannerUri: Uri?, name: String, description: String, location: String, url: String) : Account {
        // The client is built for the account being edited, not taken from the activity's field.
        val client = FenixApp.api.twitterClient(account)
        try {
            if (avatarUri != null) {
                // get() blocks until Glide has loaded the image and center-cropped it to 512 by
                // 512, which is why this must run off the main thread.
                Glide.with(applicationContext).load(avatarUri).asBitmap().centerCrop().into(512, 512).get()
                        .let { bmp ->
                            ByteArrayOutputStream().use {
                                // Encoded as a JPEG at quality 100 into memory; the bytes are then
                                // uploaded from an input stream. Both streams are closed by use.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                ByteArrayInputStream(it.toByteArray()).use {
                                    client.updateProfileImage(it)
                                }
                            }
                        }
            }

            if (bannerUri != null) {
                // The banner is center-cropped to 1500 by 1500 before the same JPEG encoding and
                // upload.
                Glide.with(applicationContext).load(bannerUri).asBitmap().centerCrop().into(1500, 1500).get()
                        .let { bmp ->
                            ByteArrayOutputStream().use {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                ByteArrayInputStream(it.toByteArray()).use {
                                    client.updateProfileBanner(it)
                                }
                            }
                        }
            }

        } catch(e: TwitterException) {
            // An API error while uploading an image is only logged, so the text fields are still
            // sent. Any other exception reaches the error handler in updateProfile.
            Timber.e(e, "Cannot update profile image")
        }

        // A failure here is not caught, so it reaches the error handler in updateProfile.
        // Otherwise the returned user becomes the new account, keeping the original tokens.
        val info = client.updateProfile(name, description, location, url)
        val updated = Account.from(account.accessToken, account.accessTokenSecret, info)
        FenixApp.database.accountStore.update(updated)
        return updated
    }
}
