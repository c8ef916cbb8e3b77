/*
 * Maps signed-in accounts between the accounts SQLite table and Account objects. BaseTable.create
 * runs the DDL that onCreate returns. values turns an Account into ContentValues for writing, and
 * map rebuilds an Account from the current cursor row, so both must agree on the column names
 * declared here.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.getBoolean
import it.tallarel.android.fenix2.util.getDate
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object AccountTable : BaseTable<Account>() {
    const val TABLE_NAME = "accounts"
    const val ID = "id"
    const val ACCESS_TOKEN = "access_token"
    const val ACCESS_TOKEN_SECRET = "access_token_secret"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val PROFILE_BACKGROUND_URL = "profile_background_url"
    const val DESCRIPTION = "description"
    const val LOCATION = "location"
    const val WEBSITE = "website"
    const val IS_VERIFIED = "is_verified"
    const val JOINED = "joined"

    /**
     * id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and keeps the id that values
     * supplies instead of generating one; inserting an account whose id already exists violates
     * the key.
     */
    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $ACCESS_TOKEN TEXT NOT NULL,
            $ACCESS_TOKEN_SECRET TEXT NOT NULL,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $PROFILE_BACKGROUND_URL TEXT,
            $DESCRIPTION TEXT DEFAULT NULL,
            $IS_VERIFIED INTEGER DEFAULT 0,
            $LOCATION TEXT DEFAULT NULL,
            $WEBSITE TEXT DEFAULT NULL,
            $JOINED INTEGER
        )
    """
    }

    /**
     * The accounts table gets no schema changes on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Arguments follow the Account constructor's parameter order, not the table's column order, so
     * any change to that constructor must be matched here.
     */
    override fun map(cursor: Cursor): Account {
        return Account(
            cursor.getLong(ID),
            cursor.getString(NAME),
            cursor.getString(SCREEN_NAME),
            cursor.getString(PROFILE_IMAGE_URL),
            cursor.getStringOrNull(PROFILE_BACKGROUND_URL),
            cursor.getString(ACCESS_TOKEN),
            cursor.getString(ACCESS_TOKEN_SECRET),
            cursor.getBoolean(IS_VERIFIED),
            cursor.getDate(JOINED),
            cursor.getString(DESCRIPTION),
            cursor.getString(LOCATION),
            cursor.getString(WEBSITE)
        )
    }

    override fun values(item: Account): ContentValues {
        val cv = ContentValues()
        cv.put(ID, item.id)
        cv.put(NAME, item.name)
        cv.put(SCREEN_NAME, item.screenName)
        cv.put(PROFILE_IMAGE_URL, item.profileImageUrl)
        cv.put(PROFILE_BACKGROUND_URL, item.backgroundUrl)
        cv.put(ACCESS_TOKEN, item.accessToken)
        cv.put(ACCESS_TOKEN_SECRET, item.accessTokenSecret)
        cv.put(DESCRIPTION, item.description)
        // The Boolean goes into the INTEGER column as 1 or 0, and map reads it back with
        // getBoolean.
        cv.put(IS_VERIFIED, item.isVerified)
        cv.put(LOCATION, item.location)
        cv.put(WEBSITE, item.website)
        // joined is stored as epoch milliseconds; a Date one second after the epoch is stored as
        // 1000.
        cv.put(JOINED, item.joined.time)
        return cv
    }
}
