/*
 * Maps tweet entities to the route object that opens them, with one factory for display entities
 * such as links, mentions and hashtags and one for media entities, plus extension forms that
 * delegate to them. A null result means the entity has no action, as for Vine media.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

fun routeEntity(entity: DisplayEntity): DisplayEntityRoute? {
    return when (entity) {
        is UrlEntity -> UrlRoute(entity)
        is UserMentionEntity -> UserRoute(entity)
        is HashtagEntity -> HashtagRoute(entity)
        is MediaEntity -> TODO()
        else -> null
    }
}

fun routeEntity(entity: MediaEntity, sourceTweet: Tweet, sourceView: View? = null): MediaEntityRoute? {
    // With no else branch this when compiles only while its cases cover every MediaEntity subtype,
    // so a new subtype needs a branch here; Gif reaching VideoRoute means Gif is a Video subtype.
    return when (entity) {
        is MediaEntity.Image -> ImageRoute(entity, sourceTweet, sourceView)
        is MediaEntity.Flickr -> ImageRoute(entity, sourceTweet, sourceView)
        is MediaEntity.Instagram -> ImageRoute(entity, sourceTweet, sourceView)
        is MediaEntity.Youtube -> YoutubeRoute(entity)
        is MediaEntity.Vine -> null
        is MediaEntity.Gif -> VideoRoute(entity, sourceTweet)
        is MediaEntity.Video -> VideoRoute(entity, sourceTweet)
    }
}

/**
 * JvmName keeps these extensions from clashing on the JVM with the top-level routeEntity
 * functions, which compile to the same signatures.
 */
@JvmName("routeEntityOf") fun DisplayEntity.routeEntity(): DisplayEntityRoute? = routeEntity(this)

@JvmName("routeEntityOf") fun MediaEntity.routeEntity(sourceTweet: Tweet, sourceView: View? = null): MediaEntityRoute? = routeEntity(this, sourceTweet, sourceView)
