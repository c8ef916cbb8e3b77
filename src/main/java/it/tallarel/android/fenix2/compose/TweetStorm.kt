package it.tallarel.android.fenix2.compose

import com.twitter.Validator

object TweetStorm {

    private val validator = Validator()

    /**
     * Whitespace runs collapse to single spaces, so line breaks are lost. Length is measured with
     * Validator.getTweetLength, not String.length.
     */
    fun split(statusUpdate: StatusUpdate): List<String> {
        val text = statusUpdate.text.trim()
        val words = text.split(Regex("\\s+")).toMutableList()
        val segments = mutableListOf<String>()
        var segmentStart = 0
        var i = 1
        while (i <= words.size) {
            val segment = words.subList(segmentStart, i).joinToString(" ")
            val length = validator.getTweetLength(segment)
            // Adding word i-1 overflowed, so words segmentStart until i-1 are emitted and the next segment
            // starts at word i-1.
            if (length > ComposePresenter.MAX_LENGTH) {
                if (i - 1 == segmentStart) {
                    // Word segmentStart alone is over the limit: its head that fits is emitted and the
                    // rest becomes the next word.
                    cutWord(words, segmentStart, "")
                    i++
                }
                val newSegment = words.subList(segmentStart, i - 1).joinToString(" ")
                segments.add(newSegment)
                segmentStart = i - 1
                // After i++ the scan resumes at the new segment's second word.
                i = segmentStart
            }
            i++
        }

        if (segmentStart < words.size) {
            val newSegment = words.subList(segmentStart, words.size).joinToString(" ")
            segments.add(newSegment)
        }
        return segments
    }

    /**
     * The "n/ " prefix counts toward the limit and grows with n: "3/ " costs 3 characters, "10/ "
     * costs 4.
     */
    fun splitWithIndicator(statusUpdate: StatusUpdate): List<String> {
        val text = statusUpdate.text.trim()
        val words = text.split(Regex("\\s+")).toMutableList()
        val segments = mutableListOf<String>()
        var segmentStart = 0
        var i = 1

        while (i <= words.size) {
            val segment = words.subList(segmentStart, i).joinToString(
                separator = " ",
                prefix = "${segments.size + 1}/ "
            )
            val length = validator.getTweetLength(segment)
            if (length > ComposePresenter.MAX_LENGTH) {
                var end = i - 1
                if (end == segmentStart) {
                    // Word segmentStart alone is over the limit: its head that fits ends this segment and
                    // the rest becomes the next word.
                    cutWord(words, segmentStart, "${segments.size + 1}/ ")
                    end++
                }
                var newSegment = words.subList(segmentStart, end).joinToString(
                    separator = " ",
                    prefix = "${segments.size + 1}/ "
                )
                // The longer prefix of the next number can push the shortened segment over the
                // limit again, so words are dropped until it fits.
                while (validator.getTweetLength(newSegment) > ComposePresenter.MAX_LENGTH) {
                    end -= 1
                    newSegment = words.subList(segmentStart, end).joinToString(
                        separator = " ",
                        prefix = "${segments.size + 1}/ "
                    )
                }
                segments.add(newSegment)
                segmentStart = end
                // After i++ the scan resumes at the new segment's second word.
                i = segmentStart
            }
            i++
        }

        if (segmentStart < words.size) {
            val newSegment = words.subList(segmentStart, words.size).joinToString(
                separator = " ",
                prefix = "${segments.size + 1}/ "
            )
            segments.add(newSegment)
        }
        return segments
    }

    /** Splits words[index] after the most code points that fit the limit behind [prefix]. */
    private fun cutWord(words: MutableList<String>, index: Int, prefix: String) {
        val word = words[index]
        var cut = word.offsetByCodePoints(0, minOf(ComposePresenter.MAX_LENGTH, word.codePointCount(0, word.length)))
        while (validator.getTweetLength(prefix + word.substring(0, cut)) > ComposePresenter.MAX_LENGTH) {
            cut = word.offsetByCodePoints(cut, -1)
        }
        words[index] = word.substring(0, cut)
        words.add(index + 1, word.substring(cut))
    }

}
