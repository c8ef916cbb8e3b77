/*
 * Holds one sent or received direct message for an account, with its user, time and optional
 * display and media entities. PaperParcel generates its Parcelable code.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import java.util.Date
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class DirectMessage(
    val id: Long,
    val accountId: Long,
    val text: String,
    val time: Date,
    val type: Type,
    val user: User,

    val displayEntities: List<DisplayEntity>?,
    val mediaEntities: List<MediaEntity>?
) : PaperParcelable {

    enum class Type {
        SENT,
        RECEIVED
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DirectMessage> = PaperParcelDirectMessage.CREATOR
    }
}
