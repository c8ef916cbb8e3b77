/*
 * Hashtag span carrying its text; two hashtags are equal when the text and both indices match.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class HashtagEntity(val text: String, startIndex: Int, endIndex: Int) : DisplayEntity(startIndex, endIndex) {
    override fun equals(other: Any?) = other is HashtagEntity
            && other.text == text
            && other.startIndex == startIndex
            && other.endIndex == endIndex
}
