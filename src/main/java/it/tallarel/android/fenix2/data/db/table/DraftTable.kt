/*
 * Persists unsent status updates as drafts, turning each StatusUpdate into a row and back. The
 * reply target, the quoted tweet, the excluded recipients and the attachment strings are stored as
 * JSON text. This goes through one shared Moshi instance that carries the display entity, media
 * entity and date adapters. values builds a row without an id, so SQLite assigns one, and map
 * rebuilds the StatusUpdate and pairs it with that id in a Draft.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object DraftTable : BaseTable<Draft>() {

    const val TABLE_NAME = "drafts"

    const val ID = "id"
    const val TEXT = "text"
    const val IN_REPLY_TO_STATUS = "in_reply_to_status"
    const val QUOTED_STATUS = "quoted_status"
    const val ATTACHMENTS = "attachments"
    const val EXCLUDED_RECIPIENTS = "excluded_recipients"

    /**
     * Shared by map and values so both directions of the JSON round trip use the same custom
     * adapters.
     */
    private val moshi = Moshi.Builder()
            .add(DisplayEntityAdapter())
            .add(MediaEntityAdapter())
            .add(DateAdapter())
            .build()

    override fun onCreate() = """
        CREATE TABLE $TABLE_NAME(
            ${DraftTable.ID} INTEGER PRIMARY KEY AUTOINCREMENT,
            ${DraftTable.TEXT} TEXT NOT NULL,
            ${DraftTable.IN_REPLY_TO_STATUS} TEXT DEFAULT NULL,
            ${DraftTable.QUOTED_STATUS} TEXT DEFAULT NULL,
            ${DraftTable.EXCLUDED_RECIPIENTS} TEXT DEFAULT NULL,
            ${DraftTable.ATTACHMENTS} TEXT DEFAULT NULL
        )
    """

    /**
     * Any database older than version 6 gets the drafts table created, starting empty.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 6) {
            db?.execSQL(onCreate())
        }
    }

    override fun map(cursor: Cursor): Draft {
        val tweetAdapter = moshi.adapter(Tweet::class.java)
        val userListAdapter = moshi.adapter<List<User>>(Types.newParameterizedType(List::class.java, User::class.java))
        val stringListAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))

        // A NULL column yields a null reply or quote. The two lists below fall back to empty lists
        // and are then copied into mutable lists for StatusUpdate.
        val inReplyTo = cursor.getStringOrNull(IN_REPLY_TO_STATUS)?.let { tweetAdapter.fromJson(it) }
        val quotedStatus = cursor.getStringOrNull(QUOTED_STATUS)?.let { tweetAdapter.fromJson(it) }
        val excludedRecipients = cursor.getStringOrNull(EXCLUDED_RECIPIENTS)?.let { userListAdapter.fromJson(it) }
                ?: emptyList()
        val attachments = cursor.getStringOrNull(ATTACHMENTS)?.let { stringListAdapter.fromJson(it) }
                ?: emptyList()

        val status = StatusUpdate(
                text = cursor.getString(TEXT),
                inReplyToStatus = inReplyTo,
                quotedTweet = quotedStatus,
                attachments = attachments.toMutableList(),
                excludeRecipients = excludedRecipients.toMutableList()
        )

        return Draft(cursor.getLong(ID), status)
    }

    /**
     * Drafts are written from a StatusUpdate through the overload below, not from the Draft model.
     */
    override fun values(item: Draft): ContentValues = throw UnsupportedOperationException()

    fun values(item: StatusUpdate): ContentValues {
        val result = ContentValues()
        val tweetAdapter = moshi.adapter(Tweet::class.java)
        val userListAdapter = moshi.adapter<List<User>>(Types.newParameterizedType(List::class.java, User::class.java))
        val stringListAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))


        result.put(TEXT, item.text)

        // With no reply target the key is left out, so an insert gets the column's NULL default.
        item.inReplyToStatus?.let {
            result.put(IN_REPLY_TO_STATUS, tweetAdapter.toJson(it))
        }

        item.quotedTweet?.let {
            result.put(QUOTED_STATUS, tweetAdapter.toJson(it))
        }

        // Both lists are always written, and an empty list is stored as an empty JSON array.
        result.put(ATTACHMENTS, stringListAdapter.toJson(item.attachments))
        result.put(EXCLUDED_RECIPIENTS, userListAdapter.toJson(item.excludeRecipients))

        return result
    }
}
