/*
 * Decides whether a Twitter status hits any of the user's filters, with one matcher per filter
 * kind built from its Filter values. The companion's filter drops every status that any matcher
 * hits, while match reports whether at least one does. An empty matcher list keeps all statuses
 * and matches none. A matcher built from no values holds null inside and matches nothing.
 */
package it.tallarel.android.fenix2.filters

import java.util.regex.Pattern

import twitter4j.Status

abstract class FilterMatcher private constructor() {
    abstract fun matches(status: Status): Boolean

    companion object {
        fun filter(statuses: List<Status>, matchers: List<FilterMatcher>) =
                if (matchers.isEmpty()) {
                    statuses
                } else {
                    statuses.filter { status ->
                        !matchers.any {
                            it.matches(status)
                        }
                    }
                }

        fun match(status: Status, matchers: List<FilterMatcher>) = matchers.isNotEmpty() &&
                matchers.any { it.matches(status) }
    }

    class Keywords(vararg keywords: Filter.Keyword) : FilterMatcher() {
        /**
         * Builds one case-insensitive, Unicode-aware pattern that matches a keyword anywhere in
         * the text, across lines. Keywords are quoted, so they match as plain text: foo and bar
         * give (?ius).*(\Qfoo\E|\Qbar\E).*.
         */
        private val filter = if (keywords.isNotEmpty()) {
            "(?ius).*(${keywords.joinToString("|") { Pattern.quote(it.keyword) }}).*"
        } else null

        /**
         * Tries the status text first and falls back to each link's display URL, so a keyword that
         * appears only in a link still counts.
         */
        override fun matches(status: Status): Boolean {
            filter?.apply {
                val pattern = Pattern.compile(this)
                val textMatcher = pattern.matcher(status.text)
                return if (!textMatcher.matches())
                    status.urlEntities.any { pattern.matcher(it.displayURL).matches() }
                else
                    true
            }
            return false
        }

        override fun toString() = "FilterMatcher.Keywords($filter)"
    }

    class Clients(vararg clients: Filter.Client) : FilterMatcher() {
        /**
         * Unlike Keywords, there is no .* around the alternatives, so matches() needs the whole
         * source string to equal one client, ignoring case.
         */
        private val pattern = if (clients.isNotEmpty()) {
            Pattern.compile("""(?iu)(${clients.joinToString("|") { Pattern.quote(it.client) }})""")
        } else null

        override fun matches(status: Status) = pattern?.matcher(status.source)?.matches() ?: false

        override fun toString() = "FilterMatcher.Clients($pattern)"
    }

    class Hashtags(vararg hashtags: Filter.Hashtag) : FilterMatcher() {
        /**
         * Stored lowercased and compared with each hashtag entity lowercased, so #Kotlin and
         * #kotlin hit the same filter.
         */
        private val filters = if (hashtags.isNotEmpty()) {
            hashtags.map { it.hashtag.toLowerCase() }
        } else null

        override fun matches(status: Status): Boolean {
            filters?.apply {
                status.hashtagEntities.forEach {
                    if (it.text.toLowerCase() in this) return true
                }
            }
            return false
        }
    }

    class Users(vararg users: Filter.User) : FilterMatcher() {
        private val ids = if (users.isNotEmpty()) {
            users.map { it.userId }
        } else null

        /**
         * Hits when a listed user wrote the status or is mentioned in it, or likewise in its
         * retweeted status or in a status quoted by either; quotes are followed only one level
         * deep.
         */
        override fun matches(status: Status): Boolean {
            ids ?: return false

            return status.user.id in ids ||
                    status.userMentionEntities.any { it.id in ids } ||
                    retweetMatches(status) ||
                    quotedMatches(status)
        }

        private fun retweetMatches(status: Status): Boolean {
            ids ?: return false
            val retweet = status.retweetedStatus ?: return false
            return retweet.user.id in ids ||
                    retweet.userMentionEntities.any { it.id in ids } ||
                    quotedMatches(retweet)
        }

        private fun quotedMatches(status: Status): Boolean {
            ids ?: return false
            val quoted = status.quotedStatus ?: return false
            return quoted.user.id in ids ||
                    quoted.userMentionEntities.any { it.id in ids }
        }
    }
}
