/*
 * Peek requests: an image or a video from a media entity with an optional tweet, or a user
 * profile.
 */
package it.tallarel.android.fenix2.peek

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class PeekEvent {
    class ImagePeek(val entity: MediaEntity, val tweet: Tweet?) : PeekEvent()
    class VideoPeek(val entity: MediaEntity, val tweet: Tweet?) : PeekEvent()
    class UserPeek(val user: User) : PeekEvent()
}
