/*
 * Holds a tweet draft: its text, the tweet it replies to or quotes, attachment strings and
 * recipients to exclude, made parcelable through PaperParcel.
 */
package it.tallarel.android.fenix2.compose

import android.os.Parcelable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import kotlin.jvm.JvmField
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
class StatusUpdate(
        var text: String = "",
        var inReplyToStatus: Tweet? = null,
        var quotedTweet: Tweet? = null,
        val attachments: MutableList<String> = mutableListOf(),
        val excludeRecipients: MutableList<User> = mutableListOf()
) : PaperParcelable {

        companion object {
                @JvmField val CREATOR: Parcelable.Creator<StatusUpdate> = PaperParcelStatusUpdate.CREATOR
        }

}
