/*
 * Opens the app's SQLite database lazily: a DatabaseHelper is wrapped in a SqlBrite BriteDatabase,
 * and each store is built around that one shared database the first time it is read. Reading any
 * store forces database, which in turn forces dbHelper, so nothing is opened before a store is
 * used.
 */
package it.tallarel.android.fenix2.data.db

import android.content.Context

import com.squareup.sqlbrite.BriteDatabase
import com.squareup.sqlbrite.SqlBrite

import it.tallarel.android.fenix2.data.store.AccountsStore
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.Drafts
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.TwitterLists
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.data.store.WebPreviews

import rx.schedulers.Schedulers

class DatabaseModule(private val context: Context) {

    companion object {
        private const val DATABASE_NAME = "fenix2"
        /**
         * Passed to DatabaseHelper as the SQLiteOpenHelper version; raising it makes existing
         * installs go through the helper's upgrade path.
         */
        private const val DATABASE_VERSION = 8
        private const val DATABASE_LOGGING = false
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still create one helper and
     * one wrapper.
     */
    private val dbHelper: DatabaseHelper by lazy {
        DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION)
    }

    private val database: BriteDatabase by lazy {
        // Query notifications from this wrapper are delivered on the RxJava io scheduler.
        SqlBrite.create().wrapDatabaseHelper(dbHelper, Schedulers.io()).apply {
            setLoggingEnabled(DATABASE_LOGGING)
        }
    }

    val accountStore: AccountsStore by lazy { AccountsStore(database) }

    val columnStore: ColumnsStore by lazy { ColumnsStore(database) }

    /**
     * The application context is passed rather than the given context, so the store does not
     * retain a shorter-lived one.
     */
    val tweetStore: TweetsStore by lazy { TweetsStore(database, context.applicationContext) }

    val userStore: UsersStore by lazy { UsersStore(database) }

    val savedSearches: SavedSearches by lazy { SavedSearches(database) }

    val filters: Filters by lazy { Filters(database) }

    val twitterLists: TwitterLists by lazy { TwitterLists(database) }

    val activities: Activities by lazy { Activities(database) }

    val mentions: Mentions by lazy { Mentions(database) }

    val directMessages: DirectMessages by lazy { DirectMessages(database) }

    val webPreviews: WebPreviews by lazy { WebPreviews(database) }

    val drafts: Drafts by lazy { Drafts(database) }

    val favoriteUsers: FavoriteUsers by lazy { FavoriteUsers(database, context.applicationContext) }
}
