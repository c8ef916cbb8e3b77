/*
 * URL span holding the short url, its display form and the resolved url; equality compares all
 * three plus both indices.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class UrlEntity(
        val url: String,
        val displayUrl: String,
        val resolvedUrl: String,
        startIndex: Int,
        endIndex: Int) : DisplayEntity(startIndex, endIndex) {

    companion object {
        val twitterUrl = Regex("^https://twitter.com/.*/status/.*$")
    }

    /**
     * A resolvedUrl matching the https twitter.com status pattern renders as "" unless
     * showTweetLinks is true; any other link renders as displayUrl.
     */
    override fun getDisplayText(showTweetLinks: Boolean) = if (!showTweetLinks && resolvedUrl.matches(twitterUrl)) "" else displayUrl

    override fun equals(other: Any?) = other is UrlEntity
            && other.url == url
            && other.displayUrl == displayUrl
            && other.resolvedUrl == resolvedUrl
            && other.startIndex == startIndex
            && other.endIndex == endIndex

}
