/*
 * Defines the closed set of interactions a tweet column can report, each carrying the tweet, user
 * or entity it concerns. ColumnPresenter.onColumnEvent handles every subclass in one exhaustive
 * when.
 */
package it.tallarel.android.fenix2.columns.view

import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class ColumnEvent {
    class TweetClick(val tweet: Tweet) : ColumnEvent()
    class UserClick(val user: User) : ColumnEvent()
    class DisplayEntityClick(val entity: DisplayEntity, val tweet: Tweet) : ColumnEvent()
    /**
     * sourceView may be null; it is passed unchanged to routeEntity along with the entity and
     * tweet.
     */
    class MediaEntityClick(val entity: MediaEntity, val tweet: Tweet, val sourceView: View?) :
        ColumnEvent()

    class DisplayEntityLongClick(val entity: DisplayEntity, val tweet: Tweet) : ColumnEvent()
    class Reply(val tweet: Tweet) : ColumnEvent()
    class Retweet(val tweet: Tweet) : ColumnEvent()
    class Quote(val tweet: Tweet) : ColumnEvent()
    class Like(val tweet: Tweet) : ColumnEvent()
    class TweetActions(val tweet: Tweet) : ColumnEvent()
    class RetweetChooser(val tweet: Tweet) : ColumnEvent()
}
