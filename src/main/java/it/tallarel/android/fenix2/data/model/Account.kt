/*
 * Holds a signed-in user's profile together with the OAuth token and secret used to act for them.
 * It is made parcelable through the PaperParcel-generated CREATOR. The from factory copies profile
 * fields from a twitter4j User and takes the two tokens as separate arguments, since the User does
 * not carry them. The description is rebuilt so that linked entities read as their display URLs.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable
import com.twitter.Extractor
import paperparcel.PaperParcel
import paperparcel.PaperParcelable
import java.util.Date

@PaperParcel
data class Account(val id: Long,
                   val name: String,
                   val screenName: String,
                   val profileImageUrl: String,
                   val backgroundUrl: String?,
                   val accessToken: String,
                   val accessTokenSecret: String,
                   val isVerified: Boolean,
                   val joined: Date,
                   val description: String?,
                   val location: String?,
                   val website: String?

): PaperParcelable {

    companion object {

        /**
         * Android finds this field through the Parcelable contract, and it delegates to the
         * generated PaperParcelAccount.
         */
        @JvmField val CREATOR: Parcelable.Creator<Account> = PaperParcelAccount.CREATOR

        const val INVALID_ID = -1L

        fun from(token: String, tokenSecret: String, user: twitter4j.User): Account {

            val id = user.id
            val name = user.name
            val screenName = user.screenName
            val profileImageUrl = user.originalProfileImageURL
            val backgroundUrl = user.profileBannerMobileRetinaURL
            val isVerified = user.isVerified
            val joined = user.createdAt
            val description = buildDescription(user)
            val location = user.location
            // The website is the display form of the profile URL entity, not the full expanded
            // link.
            val website = user.urlEntity.displayURL

            return Account(
                id,
                name,
                screenName,
                profileImageUrl,
                backgroundUrl,
                token,
                tokenSecret,
                isVerified,
                joined,
                description,
                location,
                website

            )
        }

        // Replaces the entities in the description with their display URLs
        private fun buildDescription(user: twitter4j.User): String {
            // A null or blank description becomes an empty string, so from never stores null there
            // even though the field allows it.
            if (user.description != null && !user.description.isBlank()) {
                var buffer = StringBuilder(user.description)
                var extractor = Extractor()
                var entities = extractor.extractEntitiesWithIndices(user.description)
                // Extractor indices refer to the original text. corrector holds the total length
                // change from earlier replacements and shifts later indices to match the buffer.
                // For example, replacing 10..33 (23 chars) with a 12-char display URL adds
                // 10+12-33 = -11, so the next entity at 40..63 is edited at 29..52.
                var corrector = 0
                if (entities != null) {
                    entities.filterNotNull().forEach { entity ->
                        val startPosition = entity.start + corrector
                        val endPosition = entity.end + corrector
                        // An entity whose shifted end falls past the buffer is skipped rather than
                        // letting replace throw.
                        if (endPosition <=
                            buffer.length
                        ) {
                            val replacement = entity.displayURL
                            // Entities with no display URL are left as written, and corrector is
                            // unchanged.
                            if (replacement != null) {
                                buffer.replace(startPosition, endPosition, replacement)
                                corrector += entity.start + replacement.length - entity.end
                            }
                        }
                    }
                }
                return buffer.toString()
            } else {
                return ""
            }
        }
    }

    /**
     * Shows only the screen name and id, so the token fields never appear in the text.
     */
    override fun toString(): String {
        return "Account[@$screenName ($id)]"
    }

}
