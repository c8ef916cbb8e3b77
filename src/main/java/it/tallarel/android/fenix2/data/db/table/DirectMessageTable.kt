/*
 * Stores direct messages for each account in the dms table and converts between its rows and the
 * app's DirectMessage model. Rows are built only from twitter4j objects, either a DirectMessage or
 * a DirectMessageEvent, through the two values overloads. Each overload records the other party as
 * user_id and derives SENT or RECEIVED from who sent the message. map reads a row back, but it
 * also reads the USER_* columns, which this table does not define, so the cursor passed to it must
 * carry them alongside the message columns.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities
import it.tallarel.android.fenix2.util.getBoolean
import it.tallarel.android.fenix2.util.getDate
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

import twitter4j.DirectMessageEvent
import twitter4j.EntitySupport

object DirectMessageTable : BaseTable<DirectMessage>() {

    const val TABLE_NAME = "dms"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val TEXT = "text"
    const val TIME = "time"
    /**
     * Holds the name of a DirectMessage.Type constant, which map parses back with valueOf, so
     * renaming a constant makes existing rows fail to load with IllegalArgumentException.
     */
    const val TYPE = "type"
    const val UNREAD = "unread"
    const val DISPLAY_ENTITIES = "display_entities"
    const val MEDIA_ENTITIES = "media_entities"
    /**
     * Always the other participant, never the account itself: the recipient for sent messages and
     * the sender for received ones.
     */
    const val USER_ID = "user_id"
    /**
     * This and the USER_* names below are not columns of this table; map reads them from the
     * cursor, so the query feeding it must supply them.
     */
    const val USER_NAME = "user_name"
    const val USER_SCREEN_NAME = "user_screen_name"
    const val USER_PROFILE_IMAGE_URL = "user_profile_image_url"
    const val USER_DESCRIPTION = "user_description"
    const val USER_BACKGROUND_IMAGE_URL = "user_background_image_url"
    const val USER_IS_VERIFIED = "user_is_verified"

    /**
     * The composite primary key lets the same message id be stored once per account. Neither
     * values overload sets UNREAD, so inserted rows start with the default of 1.
     */
    override fun onCreate() = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $USER_ID INTEGER NOT NULL,
            $TYPE TEXT NOT NULL,
            $UNREAD INTEGER DEFAULT 1,

            $DISPLAY_ENTITIES TEXT DEFAULT NULL,
            $MEDIA_ENTITIES TEXT DEFAULT NULL,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """


    /**
     * Databases older than version 2 gain the two entity columns, and existing rows keep NULL
     * there, which map passes on to the entity readers. A null db does nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $DISPLAY_ENTITIES TEXT DEFAULT NULL;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $MEDIA_ENTITIES TEXT DEFAULT NULL;")
        }
    }

    override fun map(cursor: Cursor): DirectMessage {
        val user = User(
                id = cursor.getLong(USER_ID),
                name = cursor.getString(USER_NAME),
                screenName = cursor.getString(USER_SCREEN_NAME),
                profileImageUrl = cursor.getString(USER_PROFILE_IMAGE_URL),
                description = cursor.getStringOrNull(USER_DESCRIPTION),
                backgroundImage = cursor.getStringOrNull(USER_BACKGROUND_IMAGE_URL),
                isVerified = cursor.getBoolean(USER_IS_VERIFIED)
        )


        return DirectMessage(
                id = cursor.getLong(ID),
                accountId = cursor.getLong(ACCOUNT_ID),
                text = cursor.getString(TEXT),
                time = cursor.getDate(TIME),
                type = DirectMessage.Type.valueOf(cursor.getString(TYPE)),
                user = user,
                displayEntities = readDisplayEntities(cursor.getStringOrNull(DISPLAY_ENTITIES)),
                mediaEntities = readMediaEntities(cursor.getStringOrNull(MEDIA_ENTITIES))
        )

    }

    /**
     * Writing from the model is not supported; rows are built from twitter4j objects with the
     * overloads below.
     */
    override fun values(item: DirectMessage): ContentValues = throw UnsupportedOperationException()


    fun values(accountId: Long, message: twitter4j.DirectMessage): ContentValues {
        val result = ContentValues()

        result.put(ID, message.id)
        result.put(ACCOUNT_ID, accountId)
        result.put(TEXT, message.text)
        // Stored as epoch milliseconds, which map turns back into a date with getDate.
        result.put(TIME, message.createdAt.time)

        // Example: with accountId 10, a message from 10 to 20 stores user_id 20 and SENT, and a
        // message from 20 to 10 stores user_id 20 and RECEIVED.
        if (message.senderId == accountId) {
            result.put(USER_ID, message.recipientId)
            result.put(TYPE, DirectMessage.Type.SENT.name)
        } else {
            result.put(USER_ID, message.senderId)
            result.put(TYPE, DirectMessage.Type.RECEIVED.name)
        }

        // The cast makes extractDisplayEntities callable and also smart-casts message for the
        // media call on the next line. An object that does not implement EntitySupport throws
        // ClassCastException here.
        result.put(DISPLAY_ENTITIES, writeDisplayEntities((message as EntitySupport).extractDisplayEntities()))
        result.put(MEDIA_ENTITIES, writeMediaEntities(message.extractMediaEntities()))

        return result
    }

    /**
     * Uses the same mapping as the overload above, but for the event type, which takes its time
     * from createdTimestamp and needs no cast for entity extraction.
     */
    fun values(accountId: Long, message: DirectMessageEvent): ContentValues {
        val result = ContentValues()
        result.put(ID, message.id)
        result.put(ACCOUNT_ID, accountId)
        result.put(TEXT, message.text)
        result.put(TIME, message.createdTimestamp.time)

        if (message.senderId == accountId) {
            result.put(USER_ID, message.recipientId)
            result.put(TYPE, DirectMessage.Type.SENT.name)
        } else {
            result.put(USER_ID, message.senderId)
            result.put(TYPE, DirectMessage.Type.RECEIVED.name)
        }

        result.put(DISPLAY_ENTITIES, writeDisplayEntities(message.extractDisplayEntities()))
        result.put(MEDIA_ENTITIES, writeMediaEntities(message.extractMediaEntities()))

        return result
    }

}
