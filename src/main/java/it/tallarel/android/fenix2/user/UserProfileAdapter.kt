/*
 * Supplies the six pages of a user's profile pager (tweets, media, followers, following, likes and
 * mentions), titled from the string resources in pages. instantiateItem builds the view for a
 * position, attaches it to the container and stores it in views so get can hand it out later.
 * destroyItem only detaches the view, so views keeps the last instance built for each position.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.peek.PeekEvent

class UserProfileAdapter(
  private val context: Context,
  private val user: User,
  private val onPeek: (PeekEvent) -> Unit
): PagerAdapter() {
  /**
   * One slot per page title; a slot stays null until instantiateItem has run for that position.
   */
  private val views = arrayOfNulls<View>(pages.size)

  /**
   * instantiateItem returns the page view itself as its key, so the view and key are the same
   * object.
   */
  override fun isViewFromObject(view: View?, obj: Any?) = view == obj

  override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
    var view: View? = null
    if(container != null) {
      view = when(position) {
        0 -> UserTweetsView(container.context, user, onPeek)
        1 -> UserMediaView(container.context, user)
        // Followers and following share one view class and differ only in the TwitterClient
        // function passed in to fetch the list.
        2 -> UserFriendsView(container.context, user, TwitterClient::getUserFollowers)
        3 -> UserFriendsView(container.context, user, TwitterClient::getUserFollowing)
        4 -> UserLikesView(container.context, user, onPeek)
        5 -> UserMentionsView(container.context, user, onPeek)
        else -> null
      }
      container.addView(view)
      views[position] = view
    }
    return view
  }

  override fun getPageTitle(position: Int) = context.getString(pages[position])

  override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
    container?.removeView(view as View)
  }

  override fun getCount() = pages.size

  fun get(position: Int) = views[position]

  private companion object {
    val pages = arrayOf(
      R.string.tweets, R.string.media, R.string.followers, R.string.following, R.string.likes, R.string.mentions)
  }
}
