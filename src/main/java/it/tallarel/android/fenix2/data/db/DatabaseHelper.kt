/*
 * Opens the app's SQLite database and hands schema creation and upgrades to a fixed list of table
 * objects. SQLiteOpenHelper calls onCreate when the database is new and onUpgrade when the stored
 * version is lower than databaseVersion. Both methods walk the tables list in its declared order
 * and pass the database to each table, so each table holds its own create and upgrade logic.
 */
package it.tallarel.android.fenix2.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import it.tallarel.android.fenix2.data.db.table.AccountTable
import it.tallarel.android.fenix2.data.db.table.ActivityTable
import it.tallarel.android.fenix2.data.db.table.BaseTable
import it.tallarel.android.fenix2.data.db.table.BlockedUserTable
import it.tallarel.android.fenix2.data.db.table.ColumnTable
import it.tallarel.android.fenix2.data.db.table.DirectMessageTable
import it.tallarel.android.fenix2.data.db.table.DraftTable
import it.tallarel.android.fenix2.data.db.table.FavoriteTimelineTable
import it.tallarel.android.fenix2.data.db.table.FavoriteUserTable
import it.tallarel.android.fenix2.data.db.table.FilterTable
import it.tallarel.android.fenix2.data.db.table.FriendTable
import it.tallarel.android.fenix2.data.db.table.MentionTable
import it.tallarel.android.fenix2.data.db.table.NoRetweetsUserTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.db.table.SavedSearchTable
import it.tallarel.android.fenix2.data.db.table.TweetTable
import it.tallarel.android.fenix2.data.db.table.TwitterListTable
import it.tallarel.android.fenix2.data.db.table.UserTable
import it.tallarel.android.fenix2.data.db.table.WebPreviewTable

import timber.log.Timber

class DatabaseHelper(context: Context, databaseName: String, databaseVersion: Int) :
        SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

    /**
     * A table left out of this list is never created or upgraded by this helper. The list order is
     * also the order of creation and upgrade.
     */
    val tables = arrayListOf<BaseTable<out Any>>(AccountTable, ColumnTable, TweetTable, QuotedTweetTable,
            UserTable, SavedSearchTable, FilterTable,
            TwitterListTable, ActivityTable,
            MentionTable, DirectMessageTable,
            FriendTable, BlockedUserTable,
            WebPreviewTable, DraftTable,
            FavoriteUserTable, FavoriteTimelineTable,
            NoRetweetsUserTable)

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Each table gets one call with the same old and new versions and picks which steps apply
        // to it. For example, going from 3 to 5 sends 3 and 5 once to every table, and version 4
        // is never passed as a separate step.
        tables.forEach { it.onUpgrade(db, oldVersion, newVersion) }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        tables.forEach {
            // The log line comes before create, so when a create fails the last table logged is
            // the one that failed.
            Timber.d("Creating table $it")
            it.create(db)
        }
    }

}
