// Stand-in for twitter4j's ExtendedMediaEntity API (twitter4j 4.0.4 and older), which the served 4.0.7 has
// folded into MediaEntity: 4.0.7 reads a tweet's extended_entities into getMediaEntities(), with type and
// video variants. So the extended list is the media list.
package twitter4j

typealias ExtendedMediaEntity = MediaEntity

val EntitySupport.extendedMediaEntities: Array<MediaEntity>
    get() = mediaEntities
