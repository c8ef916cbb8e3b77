package it.tallarel.android.fenix2.tweet.actions

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity

fun buildTweetDisplayText(tweet: Tweet): String {
    var replacementDelta = 0

    val builder = StringBuilder(tweet.text)
    tweet.displayEntities?.let {

        it.filterNotNull().filter { it is UrlEntity }.forEach {

            val adjustedEntityStart = it.startIndex + replacementDelta
            val adjustedEntityEnd = it.endIndex + replacementDelta

            // Entities whose shifted end falls past the current text are skipped, and the delta is
            // left unchanged.
            if (adjustedEntityEnd <= builder.length) {
                val replacementString = (it as UrlEntity).resolvedUrl
                builder.replace(adjustedEntityStart, adjustedEntityEnd, replacementString)

                // The running delta shifts later offsets by the length change of earlier
                // replacements. For example, a 23-char span at 10..33 replaced by a 40-char URL
                // adds 17, so the next entity at 50..73 is replaced at 67..90. This assumes the
                // entities are ordered by start index.
                replacementDelta += it.startIndex + replacementString.length - it.endIndex
            }
        }
    }

    return builder.toString()
}
@JvmName("buildTweetDisplayTextOf") fun Tweet.buildTweetDisplayText() = buildTweetDisplayText(this)
