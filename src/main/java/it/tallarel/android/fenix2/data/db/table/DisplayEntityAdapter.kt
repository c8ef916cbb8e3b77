/*
 * A Moshi adapter that writes and reads DisplayEntity values as JSON strings by delegating to
 * writeDisplayEntity and readDisplayEntity. DraftTable registers it, and reading may yield null.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntity

internal class DisplayEntityAdapter {

    @ToJson
    fun toJson(entity: DisplayEntity): String {
        return writeDisplayEntity(entity)
    }

    @FromJson
    fun fromJson(entity: String): DisplayEntity? {
        return readDisplayEntity(entity)
    }
}
