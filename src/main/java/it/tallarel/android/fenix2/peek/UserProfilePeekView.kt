/*
 * Shows a preview of a user profile in two stages. peek first fills the avatar, name, screen name,
 * description and verified badge from the User it is given. It then fetches that user again on an
 * IO thread and, back on the main thread, fills in the counts and location and switches the
 * ViewAnimator to its second child. Attaching to the window resets the animator to its first
 * child. Detaching cancels the pending fetch.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The view used in the preview of a user profile
 */
class UserProfilePeekView(context: Context, attrs: AttributeSet?) : PeekView(context, attrs) {

    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    private var subscription: Subscription? = null
    private val tweetsLabel = context.getString(R.string.tweets)
    private val followersLabel = context.getString(R.string.followers)
    private val followingLabel = context.getString(R.string.following)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each time the view is attached it returns to the first child, so a new peek starts there
        // until its fetch succeeds.
        findViewById<ViewAnimator>(R.id.userInfoAnimator).displayedChild = 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels a fetch still in flight, so its callback cannot update views of a preview that
        // has already left the window.
        subscription?.unsubscribe()
        subscription = null
    }

    fun peek(user: User) {
        user.showProfileImage(context, findViewById<AvatarView>(R.id.profileImage))
        findViewById<TextView>(R.id.username).text = user.name
        findViewById<TextView>(R.id.userScreenName).text = "@${user.screenName}"
        if (!user.description.isNullOrEmpty()) {
            findViewById<TextView>(R.id.description).text = user.description
            findViewById<TextView>(R.id.description).visible()
        } else {
            findViewById<TextView>(R.id.description).gone()
        }
        findViewById<ImageView>(R.id.verifiedBadge).visible(user.isVerified)

        // defer postpones getUser until subscription, so the blocking call runs on
        // Schedulers.io(); Observable.just alone would call getUser(user.id) right away on the
        // calling thread.
        subscription = Observable.defer {
            Observable.just(twitterClient.getUser(user.id))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            findViewById<ImageView>(R.id.verifiedBadge).visible(it.isVerified)
            // Each count is its label, a line break, then the shortened number.
            findViewById<TextView>(R.id.userTweetsCount).text = "$tweetsLabel\n${toShortString(it.statusesCount)}"
            findViewById<TextView>(R.id.userFollowersCount).text = "$followersLabel\n${toShortString(it.followersCount)}"
            findViewById<TextView>(R.id.userFollowingCount).text = "$followingLabel\n${toShortString(it.friendsCount)}"
            if (!it.location.isNullOrEmpty()) {
                findViewById<TextView>(R.id.location).text = it.location
                findViewById<LinearLayout>(R.id.locationContainer).visible()
            } else {
                findViewById<LinearLayout>(R.id.locationContainer).gone()
            }
            // The second child is shown only after every field above has been set from the fetched
            // user.
            findViewById<ViewAnimator>(R.id.userInfoAnimator).displayedChild = 1
        }, { e ->
            // The fields passed in stay shown.
            Timber.e(e, "Cannot retrieve user ${user.screenName}")
        })
    }

    override fun onMove(x: Int, y: Int) = Unit

    /**
     * Nothing needs releasing for a profile preview, so this returns false.
     */
    override fun clear() = false

}
