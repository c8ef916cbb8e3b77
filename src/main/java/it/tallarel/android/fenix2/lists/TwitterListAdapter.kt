/*
 * Pager adapter with two fixed pages for one list: position 0 is the tweets view and position 1 is
 * the members view. Each page is built when the pager asks for it and removed from the container
 * when it is destroyed.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.peek.PeekEvent

class TwitterListAdapter(private val context: Context, private val list: TwitterList, private val onPeek: (PeekEvent) -> Unit): PagerAdapter() {

    /**
     * The created view is itself the page key, and isViewFromObject compares it by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any? {
        val view = when(position) {
            0 -> ListTweetsView(container.context, list, onPeek)
            1 -> ListMembersView(container.context, list)
            else -> null
        }
        // Positions outside 0..1 would give null, but getCount limits the pager to those two.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
      // The key is cast back to the View that instantiateItem created.
      container?.removeView(view as View)
    }

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view === obj
    }

    override fun getPageTitle(position: Int): String? {
        // The titles follow the same position order as instantiateItem.
        return when(position) {
            0 -> context.getString(R.string.tweets)
            1 -> context.getString(R.string.members)
            else -> null
        }
    }
}
