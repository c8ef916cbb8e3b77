/*
 * Links notifications to the column the main screen is showing, for one account fixed at
 * construction. onNotification reads the account id, type and optional column id from the
 * notification extras and compares them with the pager's current column. clearNotifications
 * removes the system notifications that belong to a column. For the four special column types it
 * also stores the newest known item id in the account's sync status, so later syncs can tell which
 * items were already shown as notified. Any other column type only has its column notifications
 * cleared.
 */
package it.tallarel.android.fenix2.columns

import android.app.Notification

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.settings.SyncStatus

class MainActivityNotifications(private val context: MainActivity,
                                private val currentAccount: Account,
                                private val columnPager: ColumnPagerView) {

    private val mentions: Mentions = FenixApp.database.mentions
    private val activities: Activities = FenixApp.database.activities
    private val messages: DirectMessages = FenixApp.database.directMessages
    private val favoriteUsers: FavoriteUsers = FenixApp.database.favoriteUsers
    /**
     * Fetched once at construction for this account; every lastNotified field written below goes
     * through this object.
     */
    private val syncStatus: SyncStatus.Status = FenixApp.syncStatus.status(currentAccount)

    /**
     * Returns true only when the notification is for this account and its type matches the shown
     * column's type, or for COLUMN its id; with no current column or another account it returns
     * false.
     */
    fun onNotification(notification: Notification): Boolean {
        val currentColumn = columnPager.currentColumn()
        if (currentColumn != null) {
            val accountId = notification.extras.getLong(Notifications.EXTRA_ACCOUNT_ID)
            if (accountId == currentAccount.id) {
                val type = notification.extras.getString(Notifications.EXTRA_TYPE)
                // valueOf throws IllegalArgumentException for a type name that is not a
                // Notifications.Type constant.
                return when (Notifications.Type.valueOf(type)) {
                    Notifications.Type.MESSAGE -> currentColumn.type === Column.Type.MESSAGES
                    Notifications.Type.MENTIONS -> currentColumn.type === Column.Type.ACTIVITY || currentColumn.type === Column.Type.MENTIONS
                    Notifications.Type.COLUMN -> {
                        // A missing extra yields -1, which can only match a column whose id is -1.
                        val columnId = notification.extras.getLong(Notifications.EXTRA_COLUMN_ID, -1)
                        currentColumn.id == columnId
                    }
                    Notifications.Type.INTERACTIONS -> currentColumn.type === Column.Type.ACTIVITY
                    Notifications.Type.FAVORITES -> currentColumn.type === Column.Type.FAVORITE_USERS
                }
            }
        }
        return false
    }

    fun clearNotifications(column: Column) {
        when (column.type) {
            Column.Type.ACTIVITY -> {
                //interactions / mentions column
                Notifications.clearMentions(context, currentAccount)
                // -1 is stored when the account has no mention, and the same fallback applies to
                // each field below.
                syncStatus.lastNotifiedMention = mentions.getNewestTweetId(currentAccount.id) ?: -1
                Notifications.clearInteractions(context, currentAccount)
                syncStatus.lastNotifiedActivity = activities.getMostRecent(currentAccount.id)?.id ?: -1
            }
            Column.Type.MENTIONS -> {
                //mentions column
                Notifications.clearMentions(context, currentAccount)
                syncStatus.lastNotifiedMention = mentions.getNewestTweetId(currentAccount.id) ?: -1
            }
            Column.Type.MESSAGES -> {
                //direct messages column
                Notifications.clearMessages(context, currentAccount)
                syncStatus.lastNotifiedMessage = messages.getMostRecent(currentAccount.id)?.id ?: -1
            }
            Column.Type.FAVORITE_USERS -> {
                //favorite users column
                Notifications.clearFavorites(context, currentAccount)
                syncStatus.lastNotifiedFavorite = favoriteUsers.getNewestTweetId(currentAccount.id) ?: -1
            }
            else -> Notifications.clearColumnNotifications(context, currentAccount, column)
        }
    }
}
