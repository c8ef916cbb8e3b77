/*
 * Holds one page of items; only a positive nextCursor means another page follows.
 */
package it.tallarel.android.fenix2.api.twitter

data class PagedList<T>(val list: List<T>, val nextCursor: Long) {
    fun hasNext() = nextCursor > 0
}
