/*
 * Finds the mention or list reference that contains the cursor, so a compose screen can tell which
 * handle is being typed. Blank text, or text with no at sign in either width, gives null at once.
 * Otherwise it walks the mention-or-list matches in order and returns the first one spanning the
 * cursor that is not followed by invalidating text.
 */
package it.tallarel.android.fenix2.compose

import com.twitter.Extractor
import com.twitter.Regex

class UserExtractor : Extractor() {

    fun extract(text: String?, cursorPosition: Int): Extractor.Entity? {
        if (text == null || text.isBlank()) {
            return null
        }

        val hasMention = text.any { it == '@' || it == '＠' }
        if (!hasMention) {
            // Performance optimization.
            // If we didn't find at least one "@" symbol then there can't be any mentions.
            return null
        }

        val matcher = Regex.VALID_MENTION_OR_LIST.matcher(text)
        var mention: Extractor.Entity? = null

        // Matches come in text order, so once one starts past the cursor no later match can
        // contain it. A match is accepted when the cursor lies anywhere from its start to its end,
        // both ends included.
        while (matcher.find() && matcher.start() <= cursorPosition) {
            if (matcher.start() <= cursorPosition && matcher.end() >= cursorPosition) {

                // Skip matches followed by text that invalidates the mention
                val after = text.substring(matcher.end())
                if (Regex.INVALID_MENTION_MATCH_END.matcher(after).find()) {
                    continue
                }

                // Group 4 is filled only for list references. The list entity then begins one
                // character before group 3 and ends where group 4 ends.
                if (matcher.group(4) == null) {
                    // Mentions
                    mention = Extractor.Entity(matcher, Entity.Type.MENTION, 3)
                } else {
                    // Lists
                    mention = Extractor.Entity(
                            matcher.start(3) - 1, matcher.end(4),
                            matcher.group(3), matcher.group(4), Entity.Type.MENTION)
                }

                // Only the first valid match around the cursor is kept.
                break
            }
        }

        return mention
    }
}
