/*
 * Caches user profiles per account, one row per User keyed by the pair of user id and account id,
 * so one user can appear once under each account. Rows are written through the two-argument
 * values, which adds the account id, and map reads them back into a User without the account id.
 * The one-argument values throws, since a User alone carries no account id for the NOT NULL
 * account_id column.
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

object FriendTable : BaseTable<User>() {

    const val TABLE_NAME = "friends"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val DESCRIPTION = "description"
    const val BACKGROUND_IMAGE_URL = "background_image_url"
    const val IS_VERIFIED = "is_verified"
    const val IS_FOLLOWED = "is_followed"
    const val IS_FOLLOWER = "is_follower"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $DESCRIPTION TEXT,
            $BACKGROUND_IMAGE_URL TEXT,
            $IS_VERIFIED INTEGER DEFAULT 0,
            $IS_FOLLOWED INTEGER DEFAULT 0,
            $IS_FOLLOWER INTEGER DEFAULT 0,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Description and background image are nullable columns, so they are read with the OrNull
     * variant. The three flags come back as booleans from integer columns that default to 0.
     */
    override fun map(cursor: Cursor): User {
        val id = cursor.getLong(ID)
        val name = cursor.getString(NAME)
        val screenName = cursor.getString(SCREEN_NAME)
        val profileImageUrl = cursor.getString(PROFILE_IMAGE_URL)
        val description = cursor.getStringOrNull(DESCRIPTION)
        val backgroundImageUrl = cursor.getStringOrNull(BACKGROUND_IMAGE_URL)
        val isVerified = cursor.getBoolean(IS_VERIFIED)
        val isFollowed = cursor.getBoolean(IS_FOLLOWED)
        val isFollower = cursor.getBoolean(IS_FOLLOWER)

        return User(
                id = id,
                name = name,
                screenName = screenName,
                profileImageUrl = profileImageUrl,
                description = description,
                backgroundImage = backgroundImageUrl,
                isVerified = isVerified,
                isFollower = isFollower,
                isFollowed = isFollowed
        )
    }

    /**
     * Every column is written, with null for a missing description or background image. The
     * Boolean flags end up in SQLite as 1 or 0, matching the DEFAULT 0 columns.
     */
    fun values(accountId: Long, user: User): ContentValues = ContentValues().apply {
        put(ID, user.id)
        put(ACCOUNT_ID, accountId)
        put(NAME, user.name)
        put(SCREEN_NAME, user.screenName)
        put(PROFILE_IMAGE_URL, user.profileImageUrl)
        put(DESCRIPTION, user.description)
        put(BACKGROUND_IMAGE_URL, user.backgroundImage)
        put(IS_VERIFIED, user.isVerified)
        put(IS_FOLLOWED, user.isFollowed)
        put(IS_FOLLOWER, user.isFollower)
    }

    override fun values(item: User): ContentValues {
        throw UnsupportedOperationException()
    }
}
