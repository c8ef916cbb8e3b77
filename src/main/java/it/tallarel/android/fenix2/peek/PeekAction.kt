/*
 * Actions chosen in a media peek. ImagePeekView.clear builds one from the touched button's id and
 * hands it to onPeekAction.
 */
package it.tallarel.android.fenix2.peek

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class PeekAction {
    class LikeTweet(val tweet: Tweet?) : PeekAction()
    class SaveImage(val entity: MediaEntity?) : PeekAction()
    class OpenImage(val entity: MediaEntity?, val tweet: Tweet?) : PeekAction()
    class ShareImage(val entity: MediaEntity?) : PeekAction()
}
