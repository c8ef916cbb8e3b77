/*
 * Describes one column of an account: its kind, its position, its read markers, and for list or
 * search columns a list id or query. The nested enum maps each kind to a drawable, and the two
 * methods turn the type into localized text.
 */
package it.tallarel.android.fenix2.data.model

import android.content.Context
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column.Type.*

data class Column(
    val id: Long = -1,
    val accountId: Long,
    val type: Type,
    val position: Int = -1,
    val lastReadId: Long? = -1,
    val lastMarkedId: Long? = -1,
    val listId: Long? = null,
    val query: String? = null
) {
    // Both icon and getLabel use exhaustive when expressions, so a new constant will not compile
    // until each of them gets a branch for it.
    enum class Type {
        TIMELINE,
        MENTIONS,
        ACTIVITY,
        LIKES,
        LIST,
        SEARCH,
        MESSAGES,
        FAVORITE_USERS;

        val icon: Int
            get() = when (this) {
                TIMELINE -> R.drawable.ic_home
                MENTIONS -> R.drawable.ic_mention
                ACTIVITY -> R.drawable.ic_activity
                LIKES -> R.drawable.ic_like
                LIST -> R.drawable.ic_list
                SEARCH -> R.drawable.ic_search
                MESSAGES -> R.drawable.ic_message
                FAVORITE_USERS -> R.drawable.ic_favorite
            }
    }

    // Only ACTIVITY and MESSAGES have their own plurals, and every other type uses the tweets
    // plural. unreadCount both picks the plural form and fills in the number, so a count of 1 and
    // a count of 5 can get different wording.
    fun getUnreadLabel(context: Context, unreadCount: Int): String = when (type) {
        ACTIVITY -> context.resources
            .getQuantityString(R.plurals.new_interactions, unreadCount, unreadCount)
        MESSAGES -> context.resources
            .getQuantityString(R.plurals.new_messages, unreadCount, unreadCount)
        else -> context.resources
            .getQuantityString(R.plurals.new_tweets, unreadCount, unreadCount)
    }

    fun getLabel(context: Context): String = when (type) {
        TIMELINE -> context.getString(R.string.timeline)
        MENTIONS -> context.getString(R.string.mentions)
        ACTIVITY -> context.getString(R.string.activity)
        LIKES -> context.getString(R.string.likes)
        MESSAGES -> context.getString(R.string.messages)
        FAVORITE_USERS -> context.getString(R.string.favorites)
        // Both LIST and SEARCH show the query text rather than listId, and a null query gives an
        // empty label.
        LIST, SEARCH -> query ?: ""
    }
}
