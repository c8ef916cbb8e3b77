/*
 * Records which users each account has blocked, in the blocked_users table. Rows are written
 * through values(accountId, item), which adds the owning account. map reads them back into User
 * objects and fills the fields the table does not store with defaults.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.getLong
import it.tallarel.android.fenix2.util.getString
import it.tallarel.android.fenix2.util.getStringOrNull

object BlockedUserTable : BaseTable<User>() {
    const val TABLE_NAME = "blocked_users"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val BACKGROUND_IMAGE_URL = "background_image_url"

    /**
     * The composite key lets the same user appear once for each blocking account; blocking the
     * same user again from the same account violates it.
     */
    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $BACKGROUND_IMAGE_URL TEXT,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * A User alone lacks the owning account id, so this overload refuses to build values and
     * callers must use values(accountId, item).
     */
    override fun values(item: User): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * Description is not stored, so it comes back null, verified is always false, and account_id
     * is not read.
     */
    override fun map(cursor: Cursor): User {
        return User(
            cursor.getLong(ID),
            cursor.getString(NAME),
            cursor.getString(SCREEN_NAME),
            cursor.getString(PROFILE_IMAGE_URL),
            null,
            cursor.getStringOrNull(BACKGROUND_IMAGE_URL),
            false
        )
    }

    fun values(accountId: Long, item: User): ContentValues {
        val cv = ContentValues()
        cv.put(ID, item.id)
        cv.put(ACCOUNT_ID, accountId)
        cv.put(NAME, item.name)
        cv.put(SCREEN_NAME, item.screenName)
        cv.put(PROFILE_IMAGE_URL, item.profileImageUrl)
        cv.put(BACKGROUND_IMAGE_URL, item.backgroundImage)

        return cv
    }
}
