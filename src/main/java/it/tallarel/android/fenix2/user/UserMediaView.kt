/*
 * Shows a user's tweet media in a two-column grid that loads more pages as the user scrolls. When
 * the view is attached, a Pager fetches the user's tweets on an IO thread. Each tweet that has
 * media becomes a list of (tweet, media entity) pairs, which are appended to the adapter on the
 * main thread. A scroll listener asks the pager for the next page near the end of the list. Both
 * subscriptions live in one CompositeSubscription, which is cleared on detach.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.MediaItemsHolder
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.MediaGridDecorator
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import kotlinx.android.synthetic.main.view_list.view.list
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class UserMediaView(context: Context, private val user: User) : BetterViewAnimator(context), Scrollable {
    private val adapter = UserMediaAdapter()
    private val layoutManager = GridLayoutManager(context, 2)
    private var subscriptions = CompositeSubscription()
    /**
     * The same client serves the first page and every later page requested by the pager.
     */
    private val twitterClient = FenixApp.api.twitterClient()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_list, this, true)
        list.layoutManager = layoutManager
        list.addItemDecoration(MediaGridDecorator(context))
        // Glide requests are cleared when a holder is recycled, so a reused cell never shows an
        // image loaded for its previous item.
        list.setRecyclerListener {
            when (it) {
                is UserImageViewHolder -> Glide.clear(it.imageView)
                is UserVideoViewHolder -> Glide.clear(it.thumbView)
            }
        }
        // With no view cache, views leaving the screen go straight to the recycler listener above,
        // so their Glide requests are cleared at once.
        list.setItemViewCacheSize(0)
        list.adapter = adapter
        // ImageActivity gets only the user and a position, so the whole item list is first stored
        // in MediaItemsHolder under the user's id.
        adapter.onItemClick = { item, position ->
            MediaItemsHolder.put(user.id, adapter.items())
            ImageActivity.start(context, user, position)
        }
    }

    override fun scrollToTop() {
        list.scrollToPosition(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // An empty page ends paging through Pager.finish(). Otherwise the next request asks for
        // 100 tweets below the id of the page's last tweet.
        val pager = Pager.create<List<*>> {
            if (it.isEmpty()) {
                Pager.finish()
            } else {
                // The page is typed List<*>, so the last element is cast to Tweet to read its id.
                val last = it.lastOrNull() as Tweet?
                val maxId = last?.id ?: -1
                Timber.d("USERMEDIAVIEW Loading page with maxId = $maxId")
                Observable.just(twitterClient.getUserTweets(user, 100, maxId))
            }
        }

        // The first page is 100 tweets with no maxId. Tweets without media are dropped, and each
        // remaining tweet emits its own list of pairs, so the adapter gets one append per tweet.
        pager.page {
            twitterClient.getUserTweets(user, 100)
        }.subscribeOn(Schedulers.io())
                .flatMap { Observable.from(it) }
                .filter { !it.mediaEntities.isNullOrEmpty() }
                .map { tweet -> tweet.mediaEntities?.filterNotNull()!!.map { tweet to it } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { items ->
                            displayedChild = 1
                            // Setting displayedChild to 1 switches the animator to its second
                            // child before the items are added.
                            adapter.append(items)
                        },
                        { Timber.e(it, "Cannot retrieve user tweets") }
                ).addTo(subscriptions)

        RxRecyclerView.scrollEvents(list)
                .subscribe {
                    if (!pager.isLoadingPage && pager.hasNext()) {
                        val visibleCount = list.childCount
                        val total = adapter.itemCount
                        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                        // More is loaded once 10 or fewer items lie past the visible window. For
                        // example, with total 40, 6 children visible and first visible 24, 40 - 6
                        // = 34 <= 24 + 10 = 34, so next() runs.
                        if (total - visibleCount <= firstVisiblePosition + 10) {
                            pager.next()
                        }
                    }
                }
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.clear()
    }
}
