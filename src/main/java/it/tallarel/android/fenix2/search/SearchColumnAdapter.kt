/*
 * Supplies three ViewPager pages: recent tweets, popular tweets and users, all fed by the same
 * querySubmission stream. The two tweet pages differ only in the lambda that picks which client
 * search to run. instantiateItem creates a page and attaches it to the container, destroyItem
 * removes it, and the returned view is itself the key object. onFinishUpdate lets a caller react
 * after each pager update pass.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.peek.PeekEvent
import rx.Observable
import timber.log.Timber

class SearchColumnAdapter(private val context: Context, private val querySubmission: Observable<String>, private val onPeek: (PeekEvent) -> Unit) :
        PagerAdapter() {
    var onFinishUpdate: (() -> Unit)? = null

    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        var view: View? = null
        if (container != null) {
            view = when (position) {
                // The lambda receives the client and query and returns that search call's result
                // for the view to use.
                0 -> TweetsSearchView(container.context, querySubmission, onPeek, { client, query ->
                    Timber.d("Searching all tweets $query")
                    client.searchAllTweets(query)
                })
                1 -> TweetsSearchView(container.context, querySubmission, onPeek, { client, query ->
                    Timber.d("Searching popular tweets $query")
                    client.searchPopularTweets(query)
                })
                2 -> UsersSearchView(container.context, querySubmission)
                else -> null
            }
            container.addView(view)
        }
        return view
    }

    override fun getPageTitle(position: Int): String? {
        return when (position) {
            0 -> context.getString(R.string.recent)
            1 -> context.getString(R.string.popular)
            2 -> context.getString(R.string.people)
            else -> null
        }
    }

    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
        container?.removeView(view as View)
    }

    override fun getCount(): Int {
        return 3
    }

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        // instantiateItem returns the page view itself, so identity comparison matches pages to
        // keys.
        return view === obj
    }

    override fun finishUpdate(container: ViewGroup?) {
        super.finishUpdate(container)
        // Invoked after the base class finishes, so the callback sees the completed update.
        onFinishUpdate?.invoke()
    }
}
