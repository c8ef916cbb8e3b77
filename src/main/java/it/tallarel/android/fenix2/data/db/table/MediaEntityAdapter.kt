/*
 * Moshi adapter that stores a MediaEntity as a single JSON string, using its own write and read
 * extensions.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntity

class MediaEntityAdapter {

    @ToJson
    fun toJson(entity: MediaEntity): String {
        return entity.writeMediaEntity()
    }

    /**
     * Declared nullable, passing on whatever readMediaEntity returns, including null.
     */
    @FromJson
    fun fromJson(entity: String): MediaEntity? {
        return entity.readMediaEntity()
    }

}
