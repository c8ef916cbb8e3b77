package it.tallarel.android.fenix2.messages

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned

import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity

fun buildStyledText(message: DirectMessage, colorAccent : Int, onClickListener: (DisplayEntity) -> Unit = {}): Spanned {
    // Entity offsets count code points, so each one is moved to its UTF-16 index: an emoji before
    // it adds 1, one after it nothing. reduceCount then adds the shift of earlier replacements.
    val codePointCount = message.text.codePointCount(0, message.text.length)
    val endIndex = message.text.length
    var reduceCount = 0
    val commonText = message.text.substring(0, endIndex)
    val newText = SpannableStringBuilder(commonText)
    message.displayEntities?.filterNotNull()?.let { displayEntities ->
        val entities = displayEntities.filter {
            // Entities outside the text bounds are ignored.
            it.startIndex >= 0 && it.endIndex <= codePointCount
        }
        // URL entities that share their exact range with another entity are dropped
        val toRemove = entities.filter { entity ->
            if (entity is UrlEntity) {
                entities.any { entity != it && entity.startIndex == it.startIndex && entity.endIndex == it.endIndex }
            } else {
                false
            }
        }
        val finalEntities = entities - toRemove
        finalEntities.forEach {
            val start = message.text.offsetByCodePoints(0, it.startIndex) + reduceCount
            val end = message.text.offsetByCodePoints(0, it.endIndex) + reduceCount

            val clickableSpan = DisplayEntitySpan(it, colorAccent, onClickListener)
            // Entities whose shifted range falls outside the current text are skipped.
            if (start >= 0 && end <= newText.length) {
                val replaceText = it.getDisplayText(true)
                if (replaceText != null) {
                    newText.replace(start, end, replaceText)
                    if (replaceText.isBlank().not()) {
                        // A blank replacement deletes the text and gets no span.
                        newText.setSpan(clickableSpan, start, start + replaceText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }

                    // Replacing 23 characters with 15 shifts later entities by -8, so entities are
                    // expected in ascending start order.
                    reduceCount += start + replaceText.length - end
                } else {
                    // Without display text the original characters stay and only the span is
                    // added. The offset is unchanged.
                    newText.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }
    return newText
}
