/*
 * Searches for a hashtag entity's text with a leading #, so text kotlin searches #kotlin.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity

internal class HashtagRoute(private val hashtagEntity: HashtagEntity) : DisplayEntityRoute() {
    override fun run(context: Context) {
        val hashtag = "#${hashtagEntity.text}"
        // Inside SearchActivity the search reruns in place instead of stacking a new activity.
        if (context is SearchActivity) {
            context.search(hashtag)
        } else {
            SearchActivity.start(context, hashtag)
        }
    }

}
