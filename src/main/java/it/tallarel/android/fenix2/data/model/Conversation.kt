/*
 * Pairs a conversation's latest direct message with its unread count, defaulting to zero.
 */
package it.tallarel.android.fenix2.data.model

data class Conversation(
    val lastMessage: DirectMessage,
    val unreadCount: Int = 0
)
