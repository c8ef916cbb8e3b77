/*
 * Checks the SQLite schema and the stores built on it under Robolectric. The first test opens a
 * database named "schema" at version 8 and checks every expected table. It then makes that file
 * look like a version 7 install and reopens it, so the upgrade path has to restore the missing
 * table and record version 8. The other tests go through FenixApp.database: they add an account,
 * default columns, tweets, filters and a list, read each back, and check the empty-mentions case.
 */
package it.tallarel.android.fenix2

import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.db.DatabaseHelper
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.filters.Filter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Drains the cursor once: generateSequence stops at the first null, which comes when
     * moveToNext fails, and use closes the cursor afterwards.
     */
    private fun tables(db: SQLiteDatabase): Set<String> =
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
            }

    /**
     * Checks against this set use containsAll, so extra tables in the database never fail a test,
     * only a missing one does.
     */
    private val allTables = setOf("accounts", "columns", "tweets", "quoted_tweet", "users", "saved_searches", "filters",
            "twitter_list", "activity", "mentions", "dms", "friends", "blocked_users", "web_previews", "drafts",
            "favorite_users", "favorites_timeline", "no_retweets_users")

    @Test
    fun `database creates every table at version 8 and upgrades from version 7`() {
        val db = DatabaseHelper(context, "schema", 8).writableDatabase
        assertTrue(tables(db).containsAll(allTables))
        // A version 7 install has no no-retweets table: opening it at 8 adds it.
        db.execSQL("DROP TABLE no_retweets_users")
        // Setting the version back to 7 before closing makes the next open at 8 run the upgrade
        // from 7 instead of a fresh create. Without the DROP, the upgrade would have nothing to
        // add.
        db.version = 7
        db.close()
        val upgraded = DatabaseHelper(context, "schema", 8).writableDatabase
        assertTrue(tables(upgraded).containsAll(allTables))
        assertEquals(8, upgraded.version)
    }

    @Test
    fun `stores add and read accounts, default columns, tweets and filters`() {
        val database = FenixApp.database
        val account = Account(7, "Seven", "seven", "https://pbs.twimg.com/7.jpg", null, "token", "secret", false, Date(0), "", "", "")
        database.accountStore.add(account)
        assertEquals(account, database.accountStore[7L])

        // Account 7 gets three default columns in a fixed order: timeline, activity, messages.
        // Index 0 is then used as the home timeline.
        database.columnStore.initDefaultColumns(7)
        val columns = database.columnStore.getImmediate(7)!!
        assertEquals(listOf(Column.Type.TIMELINE, Column.Type.ACTIVITY, Column.Type.MESSAGES), columns.map { it.type })

        val home = columns[0]
        val statuses = listOf(status(11, "first"), status(12, "second #tag"))
        database.userStore.addAll(7, statuses)
        database.tweetStore.add(home.id, 7, statuses)
        // Tweets 11 and 12 are stored in that order but read back newest first, 12 then 11. The
        // newest id is 12.
        assertEquals(listOf(12L, 11L), database.tweetStore.getImmediate(home).map { it.id })
        assertEquals(12L, database.tweetStore.getNewestTweetId(home))

        database.filters.add(Filter.Keyword(keyword = "spoiler"))
        database.filters.add(Filter.User(userId = 5, userScreenName = "five"))
        // The keyword filter prints as its bare text and the user filter as "@" plus the screen
        // name. Both come back in insertion order.
        assertEquals(listOf("spoiler", "@five"), database.filters.getFiltersImmediate().map { it.toString() })
    }

    @Test
    fun `a stored list without a description reads back`() {
        FenixApp.database.twitterLists.add(TwitterList(5, 7, "friends"))
        assertEquals(listOf(TwitterList(5, 7, "friends")), FenixApp.database.twitterLists.getImmediate(7))
    }

    @Test
    fun `an account without mentions has no newest mention id`() {
        // With nothing stored for account 7, the newest id is null, not 0.
        assertNull(FenixApp.database.mentions.getNewestTweetId(7))
    }
}
