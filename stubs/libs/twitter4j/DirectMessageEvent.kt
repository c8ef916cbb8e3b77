// Stand-in for twitter4j's DM-event API (DirectMessageEvent, Twitter.createMessage), which the served
// twitter4j 4.0.7 lacks. It is a stand-in: createMessage hands on to 4.0.7's
// sendDirectMessage(recipientId, text, mediaId) and wraps the DirectMessage it returns.
package twitter4j

import java.util.Date

class DirectMessageEvent(message: DirectMessage) {
    val id: Long = message.id
    val text: String = message.text
    val createdTimestamp: Date = message.createdAt
    val senderId: Long = message.senderId
    val recipientId: Long = message.recipientId
    val urlEntities: Array<URLEntity> = message.urlEntities
    val hashtagEntities: Array<HashtagEntity> = message.hashtagEntities
    val userMentionEntities: Array<UserMentionEntity> = message.userMentionEntities
    val mediaEntities: Array<MediaEntity> = message.mediaEntities
}

@Throws(TwitterException::class)
fun Twitter.createMessage(messageData: MessageData): DirectMessageEvent =
    DirectMessageEvent(sendDirectMessage(messageData.recipientId, messageData.text, messageData.mediaId))
