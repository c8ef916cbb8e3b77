// Stand-in for twitter4j's MessageData (the DM-event API that the served twitter4j 4.0.7 lacks). It is a
// stand-in: the message to send, read by the createMessage stand-in (DirectMessageEvent.kt). Java, as
// its caller sets the media id with a Java setter call.
package twitter4j;

public final class MessageData {
    final long recipientId;
    final String text;
    /** -1: no media, as sendDirectMessage takes it. */
    long mediaId = -1L;

    public MessageData(long recipientId, String text) {
        this.recipientId = recipientId;
        this.text = text;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
