/*
 * Media span whose display text is the empty string whatever the flag.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class MediaEntity(startIndex: Int, endIndex: Int) : DisplayEntity(startIndex, endIndex) {
    override fun getDisplayText(showTweetLinks: Boolean) = ""
}
