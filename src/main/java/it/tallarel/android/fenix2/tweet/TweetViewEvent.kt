/*
 * Lists the interactions a tweet view can report as one sealed hierarchy, so a handler can match
 * them all with `when`. Interactions with no payload are singleton objects. Those tied to a tapped
 * entity carry that entity, and media clicks may also carry the view that was touched.
 */
package it.tallarel.android.fenix2.tweet

import android.view.View

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class TweetViewEvent {

    object TweetClick : TweetViewEvent()

    object UserClick : TweetViewEvent()

    object QuotedTweetClick : TweetViewEvent()

    object QuotedUserClick : TweetViewEvent()

    object RetweeterClick : TweetViewEvent()

    class DisplayEntityClick(val entity: DisplayEntity) : TweetViewEvent()

    /**
     * `sourceView` stays null when the caller passes no originating view.
     */
    class MediaEntityClick(val entity: MediaEntity, val sourceView: View? = null) : TweetViewEvent()

    class QuotedMediaEntityClick(val entity: MediaEntity, val sourceView: View? = null) : TweetViewEvent()

    class DisplayEntityLongClick(val entity: DisplayEntity) : TweetViewEvent()

    object Reply : TweetViewEvent()

    object Retweet : TweetViewEvent()

    object Quote : TweetViewEvent()

    object Like : TweetViewEvent()

    object Actions : TweetViewEvent()

    object RetweetChooser : TweetViewEvent()

    object SourceClick : TweetViewEvent()

}
