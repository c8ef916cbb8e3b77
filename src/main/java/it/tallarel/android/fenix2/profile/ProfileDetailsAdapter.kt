/*
 * Supplies a ViewPager with six profile pages for an account, titled from the string ids in pages.
 * instantiateItem builds a fresh view for a position, adds it to the container and records it in
 * views, and destroyItem removes it again. Because the page object is the view itself,
 * isViewFromObject only needs an identity check. The order of the when branches must match the
 * pages list, so that titles and getPagePosition point at the right page.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.user.UserFriendsView
import it.tallarel.android.fenix2.user.UserLikesView
import it.tallarel.android.fenix2.user.UserMediaView
import it.tallarel.android.fenix2.user.UserTweetsView

class ProfileDetailsAdapter(
    private val context: Context,
    private val account: Account,
    private val onPeek: (PeekEvent) -> Unit
): PagerAdapter() {

    /**
     * There is one slot per page, and each instantiateItem overwrites its position's slot with the
     * newest view.
     */
    private val views = arrayOfNulls<View>(pages.size)
    /**
     * A single User derived from the account is shared by every page view built here.
     */
    private val user = User.from(account)

    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        if (container == null) return null

        val view = when (position) {
            0 -> UserTweetsView(container.context, user, onPeek)
            1 -> UserMediaView(container.context, user)
            2 -> UserLikesView(container.context, user, onPeek)
            // Followers and following reuse one view class and differ only in the client call that
            // fetches the next cursor page.
            3 -> UserFriendsView(container.context, user, { client, user, cursor ->
                client.getUserFollowers(user, cursor)
            })
            4 -> UserFriendsView(container.context, user, { client, user, cursor ->
                client.getUserFollowing(user, cursor)
            })
            // This page takes the account rather than the user, because its query is keyed by
            // account id.
            5 -> BlockedUsersView(container.context, account)
            else -> null
        }

        container.addView(view)

        views[position] = view

        return view
    }

    override fun getPageTitle(position: Int): String {
        return context.getString(pages[position])
    }

    override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
        container?.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return pages.size
    }

    fun getPagePosition(initialPage: Int): Int {
        // For example, R.string.followers gives 3, and an id that is not in pages gives -1 from
        // indexOf.
        return pages.indexOf(initialPage)
    }

    companion object {
        private val pages = listOf(
            R.string.tweets,
            R.string.media,
            R.string.likes,
            R.string.followers,
            R.string.following,
            R.string.blocked_users
        )
    }
}
