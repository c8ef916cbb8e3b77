/*
 * Keeps one row per user id in the users table and converts between those rows and the User model.
 * values writes every column from the model and map reads each back under the same constant names,
 * so both must change together when a column is added.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.getBoolean
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object UserTable : BaseTable<User>() {
    const val TABLE_NAME = "users"

    const val ID = "id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val DESCRIPTION = "description"
    const val BACKGROUND_IMAGE_URL = "background_image_url"
    const val IS_VERIFIED = "is_verified"

    /**
     * Name, screen name and profile image URL are NOT NULL, so SQLite rejects an insert of a User
     * missing any of them; description and background image may be NULL, and IS_VERIFIED defaults
     * to 0.
     */
    override fun onCreate(): String =
            """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $DESCRIPTION TEXT,
            $BACKGROUND_IMAGE_URL TEXT,
            $IS_VERIFIED INTEGER DEFAULT 0
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?,
                           oldVersion: Int,
                           newVersion: Int) {

    }

    /**
     * description and backgroundImage use getStringOrNull to match their nullable columns;
     * isVerified is read with getBoolean from the INTEGER column.
     */
    override fun map(cursor: Cursor): User =
            User(id = cursor.getLong(ID),
                    name = cursor.getString(NAME),
                    screenName = cursor.getString(SCREEN_NAME),
                    profileImageUrl = cursor.getString(PROFILE_IMAGE_URL),
                    description = cursor.getStringOrNull(DESCRIPTION),
                    backgroundImage = cursor.getStringOrNull(BACKGROUND_IMAGE_URL),
                    isVerified = cursor.getBoolean(IS_VERIFIED))

    override fun values(item: User): ContentValues =
            ContentValues().apply {
                put(ID, item.id)
                put(NAME, item.name)
                put(SCREEN_NAME, item.screenName)
                put(PROFILE_IMAGE_URL, item.profileImageUrl)
                put(DESCRIPTION, item.description)
                put(BACKGROUND_IMAGE_URL, item.backgroundImage)
                put(IS_VERIFIED, item.isVerified)
            }

}
