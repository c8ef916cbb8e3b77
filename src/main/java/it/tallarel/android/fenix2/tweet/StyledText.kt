package it.tallarel.android.fenix2.tweet

import android.support.text.emoji.EmojiCompat
import android.text.SpannableStringBuilder
import android.text.Spanned

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity

@JvmName("buildStyledTextOf") fun Tweet.buildStyledText(colorAccent: Int, emojiStyle: EmojiSetting, onClickListener: (DisplayEntity) -> Unit = {}) = buildStyledText(this, colorAccent, emojiStyle, onClickListener)

fun buildStyledText(tweet: Tweet, colorAccent: Int, emojiStyle: EmojiSetting, onClickListener: (DisplayEntity) -> Unit = {}): CharSequence {
    val tweetText = tweet.text!!
    val textLength = tweet.text!!.length
    val codePointLength = tweetText.codePointCount(0, textLength)
    // Extra UTF-16 units from surrogate pairs. For example, "a😀b" has length 4 but 3 code points,
    // so this is 1.
    val missingChars = tweet.text!!.length - codePointLength

    val startIndex = if (tweet.displayTextStart < 0) 0 else tweet.displayTextStart
    // A negative or overflowing end falls back to the full text. Otherwise the end is widened by
    // every surrogate unit.
    val endIndex = if (tweet.displayTextEnd < 0 || tweet.displayTextEnd + missingChars > tweet.text!!.length)
        tweet.text!!.length
    else
        tweet.displayTextEnd + missingChars

    @Suppress("UsePropertyAccessSyntax")
    val displayText = tweet.text!!.substring(startIndex, endIndex)

    // For replies, entity indices are shifted back by the hidden leading part of the text.
    var correctionForReplyInText = if (tweet.isReply()) -startIndex else 0

    val text = SpannableStringBuilder(displayText)
    tweet.displayEntities?.filterNotNull()
            ?.filter { it.startIndex >= startIndex && it.endIndex <= endIndex }?.forEach {
        val entityStart = it.startIndex + correctionForReplyInText
        val entityEnd = it.endIndex + correctionForReplyInText
        val span = DisplayEntitySpan(it, colorAccent, onClickListener)

        if (entityStart >= 0 && entityEnd <= text.length) {

            val entityText = it.getDisplayText()
            if (entityText == null) {
                text.setSpan(span, entityStart, entityEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            } else {
                text.replace(entityStart, entityEnd, entityText)
                if (entityText.isNotBlank()) {
                    text.setSpan(span, entityStart, entityStart + entityText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Replacing an entity shifts later entities by the length change. A 23-char entity
                // shown as 15 chars moves them back 8.
                correctionForReplyInText += (it.startIndex + entityText.length) - it.endIndex
            }
        }
    }


    return when (emojiStyle) {
        EmojiSetting.OREO -> EmojiCompat.get().process(text)
        else -> text
    }

}
