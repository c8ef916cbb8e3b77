/*
 * Passes per-user lists of (tweet, media) pairs between screens through a synchronized map keyed
 * by user id.
 */
package it.tallarel.android.fenix2.images

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import java.util.Collections
import java.util.HashMap

object MediaItemsHolder {
    private val items: MutableMap<Long,List<Pair<Tweet,MediaEntity>>> = Collections.synchronizedMap(HashMap<Long,List<Pair<Tweet,MediaEntity>>>())

    operator fun get(userId: Long) = items[userId]
    fun put(userId: Long, entities: List<Pair<Tweet,MediaEntity>>) {
        // Stores a copy, so later changes to the caller's list do not reach readers.
        items.put(userId,ArrayList(entities))
    }

    fun remove(userId: Long) {
        items.remove(userId)
    }
}
