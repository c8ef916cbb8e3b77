@file:JvmName("TwitterClientKt")

package it.tallarel.android.fenix2.api.twitter

import twitter4j.Paging

/**
 * Null or non-positive ids set no bound; maxId 500 asks for tweets up to 499.
 */
fun paging(count: Int = 200, sinceId: Long? = -1L, maxId: Long? = -1L): Paging {
    val paging = Paging().count(count)
    if (sinceId != null && sinceId > 0) {
        paging.setSinceId(sinceId)
    }
    // max_id is inclusive, so step back one to exclude that tweet
    if (maxId != null && maxId > 0) {
        paging.setMaxId(maxId - 1)
    }

    return paging
}
