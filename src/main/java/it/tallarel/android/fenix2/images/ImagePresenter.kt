/*
 * Keeps the (tweet, media) pairs of an image viewer and drives its View: start hands over the
 * pairs and the first page, and retweet, like and share act on the tweet at a page position. The
 * pairs come either from one tweet's images or from the per-user list in MediaItemsHolder, which
 * stop removes after use. Toggle results are observed on the main thread and added to
 * subscriptions. A successful toggle swaps the returned tweet into every pair of that tweet before
 * the View renders the new state.
 */
package it.tallarel.android.fenix2.images

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class ImagePresenter: Presenter {
    val initialPosition: Int
    private val view: ImagePresenter.View
    private val user: User?
    private val entities: MutableList<Pair<Tweet,MediaEntity>>

    /**
     * Account, client and stores are read from FenixApp once, when the presenter is built.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient(currentAccount)
    private val tweetStore = FenixApp.database.tweetStore
    private val mentions = FenixApp.database.mentions

    constructor(entity: MediaEntity, sourceTweet: Tweet, view: ImagePresenter.View): super() {
        this.view = view
        // When the tweet yields no image list, only the given entity is shown.
        val tweetMedia = sourceTweet.filterImageEntities()
        val mediaList = if(tweetMedia != null) {
            tweetMedia
        } else {
            listOf(entity)
        }
        entities = mediaList.map{Pair(sourceTweet,it)}.toMutableList()
        // Yields -1 when the entity is not in the list, for example if filterImageEntities returns
        // a list that lacks it.
        initialPosition = entities.indexOfFirst { (first, second) -> second == entity }
        // A null user marks single-tweet mode, so stop leaves MediaItemsHolder untouched.
        user = null
    }

    constructor(user: User, initialPosition: Int, view: ImagePresenter.View): super() {
        this.view = view
        // A missing entry gives an empty list; the copy is mutable so retweet and like can replace
        // pairs without changing the holder's list.
        entities = (MediaItemsHolder.get(user.id) ?: listOf()).toMutableList()
        this.initialPosition = initialPosition
        this.user = user
    }



    override fun start() {
        super.start()
        view.showImages(initialPosition,entities)
    }

    override fun stop() {
        super.stop()
        // Only the per-user mode read from the holder, so only it removes its entry.
        if (user != null) {
            MediaItemsHolder.remove(user.id)
        }
    }

    /**
     * `position` must be a valid index. On success every pair of that tweet gets the returned
     * tweet, so its other images show, and the next toggle starts from, the updated state.
     */
    fun retweet(position: Int) {
        val tweet = entities[position].first
        tweet.toggleRetweet(currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    entities.forEachIndexed { i, pair -> if (pair.first.id == tweet.id) entities[i] = pair.copy(first = it) }
                    view.renderRetweet(it.isRetweetedByMe)
                },
                        {
                            Timber.e(it,"Cannot toggle retweet")
                        })
                .addTo(subscriptions)
    }

    /**
     * Same as retweet: the tweet of every pair of it is replaced with the returned one.
     */
    fun like(position: Int) {
        val tweet = entities[position].first
        tweet.toggleLike(currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    entities.forEachIndexed { i, pair -> if (pair.first.id == tweet.id) entities[i] = pair.copy(first = it) }
                    view.renderLike(it.isFavoritedByMe)
                },
                        {
                            Timber.e(it,"Cannot toggle like")
                        })
                .addTo(subscriptions)
    }

    fun shareTweet(currentPosition: Int) {
        val tweet = entities[currentPosition].first
        // Sharing is left entirely to the View, which gets the tweet of the current page.
        view.shareTweet(tweet)
    }

    interface View {
        fun showImages(initialPosition: Int, entities: List<Pair<Tweet, MediaEntity>>)
        fun renderLike(favoritedByMe: Boolean)
        fun renderRetweet(retweetedByMe: Boolean)

        fun shareTweet(tweet: Tweet)
    }
}
