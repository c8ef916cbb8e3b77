/*
 * Wraps one twitter4j client for one signed-in account, with each method sending one or more API
 * calls and mostly turning the replies into the app's Tweet, User, TwitterList and SavedSearch
 * models. The configuration is built once from the consumer key and the account's access token,
 * and both the REST client and every stream share it. Time-ordered reads go through the top-level
 * paging helper, which treats null or non-positive ids as "no bound" and steps maxId down by one.
 * Cursor-based reads either return one page with its next cursor, or loop from INITIAL_CURSOR
 * until the returned cursor is no longer positive.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from

import java.io.File
import java.io.InputStream

import twitter4j.DirectMessage
import twitter4j.DirectMessageEvent
import twitter4j.GeoLocation
import twitter4j.IDs
import twitter4j.MessageData
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Trend
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.TwitterStream
import twitter4j.TwitterStreamFactory
import twitter4j.auth.Authorization
import twitter4j.conf.ConfigurationBuilder
import twitter4j.createMessage

class TwitterClient(
    val account: Account,
    twitterConsumerKey: TwitterConsumerKey
) {

    /**
     * Extended tweet mode is switched on here, so statuses carry their full text; stream() reuses
     * this same object and so gets the same credentials and mode.
     */
    private val configuration = ConfigurationBuilder()
        .setTweetModeExtended(true)
        .setOAuthConsumerKey(twitterConsumerKey.key)
        .setOAuthConsumerSecret(twitterConsumerKey.secret)
        .setOAuthAccessToken(account.accessToken)
        .setOAuthAccessTokenSecret(account.accessTokenSecret)
        .build()
    private val client = TwitterFactory(configuration).instance

    /**
     * Properties initialize in declaration order, so configuration and client are already set when
     * this instance is handed over here.
     */
    val tweetMarker = TweetMarker(account, this)

    fun accountInfo(): twitter4j.User = client.showUser(account.id)

    /**
     * With the -1 defaults no bounds are sent, so the call returns the newest `count` tweets; pass
     * the id of the oldest loaded tweet as maxId to page backwards.
     */
    fun getHomeTimeline(count: Int = 200, sinceId: Long? = -1L, maxId: Long? = -1L): List<Status> =
        client.getHomeTimeline(paging(count, sinceId, maxId))

    fun getMentions(count: Int = 200, sinceId: Long? = -1L, maxId: Long? = -1L): List<Status> =
        client.getMentionsTimeline(paging(count, sinceId, maxId))

    fun getLikes(count: Int = 200, sinceId: Long? = -1L, maxId: Long? = -1L): List<Status> =
        client.getFavorites(paging(count, sinceId, maxId))

    fun getTweet(id: Long, accountId: Long): Tweet = Tweet.from(client.showStatus(id), accountId)

    // Walks up the reply chain; the result is ordered oldest first
    fun getInReplyTo(tweet: Tweet, accountId: Long): List<Tweet> {
        val result = mutableListOf<Tweet>()
        var inReplyTo = tweet
        // The walk stops at a null or non-positive parent id, and it makes one network call per
        // ancestor. A failing lookup throws out of the loop and loses the ancestors fetched so
        // far.
        while (inReplyTo.inReplyToStatusId != null && inReplyTo.inReplyToStatusId!! > 0) {
            val status = getTweet(inReplyTo.inReplyToStatusId!!, accountId)
            result.add(status)
            inReplyTo = status
        }
        // Ancestors are collected nearest first, so for C replying to B replying to A the list is
        // [B, A]. Reversing it yields [A, B].
        return result.reversed()
    }

    fun getReplies(tweet: Tweet, accountId: Long): List<Tweet> {
        // originalId is used when it is set and id otherwise, so replies are matched against that
        // id.
        val targetId = tweet.originalId ?: tweet.id
        val replies = mutableListOf<Tweet>()
        replies.addAll(
            client.search(
                Query().apply {
                    count = 200
                    // Restricting results to ids above the target keeps out tweets older than the
                    // one being answered.
                    sinceId = targetId
                    resultType = Query.RECENT
                    query = "to:" + tweet.user.screenName
                }
            ).tweets
                .filter {
                    // Only direct replies to the target survive, and only from the 200 tweets
                    // addressed to its author that the single search returned, so older or deeper
                    // replies can be missed.
                    it.inReplyToStatusId == targetId
                }
                .map { Tweet.from(it, accountId) }
        )
        // The order is flipped relative to the search response before the list is returned.
        return replies.reversed()
    }

    fun searchAllTweets(
        query: String,
        count: Int = 200,
        sinceId: Long? = -1L,
        maxId: Long? = -1L
    ): List<Tweet> {
        return searchStatuses(query, count, sinceId, maxId, Query.RECENT)
            .map { Tweet.from(it) }
    }

    fun searchPopularTweets(
        query: String,
        count: Int = 200,
        sinceId: Long? = -1L,
        maxId: Long? = -1L
    ): List<Tweet> {
        return searchStatuses(query, count, sinceId, maxId, Query.POPULAR)
            .map { Tweet.from(it) }
    }

    fun searchStatuses(
        query: String,
        count: Int = 200,
        sinceId: Long? = -1L,
        maxId: Long? = -1L,
        resultType: Query.ResultType = Query.RECENT
    ): List<Status> {
        val searchQuery = Query(query).apply {
            this.count = count
            this.resultType = resultType
        }
        // As in paging, a null or non-positive sinceId means no lower bound.
        if (sinceId != null && sinceId > 0) searchQuery.sinceId = sinceId
        // max_id is inclusive, so step below it to skip the tweet already loaded
        if (maxId != null && maxId > 0) searchQuery.maxId = (maxId - 1)

        val response = client.search(searchQuery)
        // Retweets are dropped after the request, so fewer than `count` statuses can come back
        // even when more exist.
        return response.tweets.filter { !it.isRetweet }
    }

    fun searchUsers(
        query: String,
        includeFriendship: Boolean = true
    ): List<User> {
        // Always asks for page 0, so only the first page of matching users is returned.
        val response = client.searchUsers(query, 0)

        return if (includeFriendship) {
            determineFriendships(response)
        } else {
            response.map { User.from(it) }
        }
    }

    @Throws(TwitterException::class)
    private fun determineFriendships(users: List<twitter4j.User>) =
        client.lookupFriendships(*users.map { it.id }.toLongArray()).let { friendships ->
            users.map { user ->
                val friendship = friendships.firstOrNull { it.id == user.id }
                User.from(user, friendship)
            }
        }

    fun getUser(userScreenName: String) = client.showUser(userScreenName)

    fun getUser(userId: Long) = client.showUser(userId)

    /**
     * The relationship is measured from the signed-in account's screen name to the given one.
     */
    fun getFriendship(userScreenName: String) =
        client.showFriendship(account.screenName, userScreenName)

    fun getUserTweets(
        user: User,
        count: Int = 200,
        maxId: Long = -1L
    ): List<Tweet> {
        // Only maxId is forwarded, so sinceId stays at its default and the result has no lower
        // bound.
        return client.getUserTimeline(user.id, paging(count, maxId = maxId))
            .map { Tweet.from(it) }
    }

    fun getUserStatuses(
        user: User,
        excludeReplies: Boolean,
        count: Int = 200,
        sinceId: Long = -1L,
        maxId: Long = -1L
    ): List<Status> {
        // A status counts as a reply when its inReplyToStatusId is positive, so with
        // excludeReplies those are removed after fetching and the list can be shorter than
        // `count`.
        return client.getUserTimeline(user.id, paging(count, sinceId, maxId)).filter { !excludeReplies || it.inReplyToStatusId <= 0 }
    }

    fun getUserLikes(
        user: User,
        count: Int = 200,
        maxId: Long = -1L
    ): List<Tweet> = client.getFavorites(user.id, paging(count, maxId = maxId))
        .map { Tweet.from(it) }

    /**
     * One page per call: pass the returned next cursor back in as `cursor` to load the following
     * page.
     */
    fun getUserFollowers(
        user: User,
        cursor: Long = INITIAL_CURSOR
    ): PagedList<User> =
        client.getFollowersList(user.id, cursor).let { response ->
            PagedList(
                response.map { User.from(it) },
                response.nextCursor
            )
        }

    fun getUserFollowing(
        user: User,
        cursor: Long = INITIAL_CURSOR
    ): PagedList<User> =
        client.getFriendsList(user.id, cursor).let { response ->
            PagedList(
                response.map { User.from(it) },
                response.nextCursor
            )
        }

    fun userMentions(
        user: User,
        count: Int = 200,
        maxId: Long = -1L
    ) = searchAllTweets("@" + user.screenName, count, maxId = maxId)

    fun getLists(): List<TwitterList> = client.getUserLists(account.id).map { TwitterList(it) }

    fun getListStatuses(
        listId: Long,
        count: Int = 100,
        sinceId: Long? = -1L,
        maxId: Long? = -1L
    ): List<twitter4j.Status> =
        client.getUserListStatuses(listId, paging(count, sinceId, maxId))

    /**
     * Only the first cursor page, of at most 100 members, is fetched.
     */
    fun getListMembers(listId: Long): List<User> {
        return client.getUserListMembers(
            listId,
            100,
            INITIAL_CURSOR
        ).map { User.from(it) }
    }

    @Throws(TwitterException::class)
    fun updateStatus(statusUpdate: StatusUpdate): Status = client.updateStatus(statusUpdate)

    fun uploadMedia(media: File): Long = client.uploadMedia(media).mediaId

    fun retweet(tweetId: Long): Tweet = Tweet.from(client.retweetStatus(tweetId))

    fun undoRetweet(tweetId: Long): Tweet = Tweet.from(client.unRetweetStatus(tweetId))

    fun like(tweetId: Long): Tweet = Tweet.from(client.createFavorite(tweetId))

    fun undoLike(tweetId: Long): Tweet = Tweet.from(client.destroyFavorite(tweetId))

    fun globalTrends() = client.getPlaceTrends(1).trends

    fun localTrends(geo: GeoLocation): List<Trend> {
        // One extra request is made for each nearby location, and their trends are joined in that
        // order without removing duplicates.
        val closestTrends = client.getClosestTrends(geo)
        return closestTrends
            .flatMap { client.getPlaceTrends(it.woeid).trends.toList() }
    }

    fun localTrends(woeid: Int) = client.getPlaceTrends(woeid).trends

    fun getSavedSearches(): List<SavedSearch> = client.savedSearches
        .map { SavedSearch(it.id, account.id, it.query) }

    fun saveSearch(query: String): SavedSearch = client.createSavedSearch(query)
        .let { SavedSearch(it.id, account.id, it.query) }

    fun updateFriendship(
        userId: Long,
        follow: Boolean
    ): User = (
        if (follow) client.createFriendship(userId)
        else client.destroyFriendship(userId)
        ).let { User.from(it) }

    fun trendsLocations() = client.availableTrends

    /**
     * Every call builds a new stream instance, and callers own its lifecycle.
     */
    fun stream(): TwitterStream = TwitterStreamFactory(configuration).instance

    @Throws(TwitterException::class)
    fun retweetsOfMe(): List<twitter4j.Status> {
        // One getRetweets request is made per own tweet that was retweeted, and all the retweets
        // are flattened into one list.
        return client.retweetsOfMe.flatMap { client.getRetweets(it.id) }
    }

    @Throws(TwitterException::class)
    fun getSentMessages(sinceId: Long = -1L): List<DirectMessage> =
        client.getSentDirectMessages(paging(sinceId = sinceId)).filter { it.id > sinceId }

    @Throws(TwitterException::class)
    fun getMessages(sinceId: Long = -1L): List<DirectMessage> =
        client.getDirectMessages(paging(sinceId = sinceId)).filter { it.id > sinceId }

    fun sendMessage(messageData: MessageData): DirectMessageEvent =
        client.createMessage(messageData)

    fun getFriendsIds(cursor: Long = INITIAL_CURSOR): IDs = client.getFriendsIDs(cursor)

    fun getFollowersIds(cursor: Long = INITIAL_CURSOR): IDs = client.getFollowersIDs(cursor)

    fun lookupUsers(usersIds: LongArray): List<twitter4j.User> = client.lookupUsers(*usersIds)

    @Throws(TwitterException::class)
    fun getBlockedUsers(): List<User> {
        val blockedUsers = mutableListOf<User>()
        // Starts at INITIAL_CURSOR and repeats until nextCursor is not positive, so every page of
        // blocked users is collected before returning.
        var cursor = INITIAL_CURSOR
        do {
            val response = client.getBlocksList(cursor)
            blockedUsers.addAll(response.map { User.from(it) })
            cursor = response.nextCursor
        } while (cursor > 0)
        return blockedUsers
    }

    fun getUsers(users: Array<String>): List<User> = client.lookupUsers(*users)
        .map { User.from(it) }

    @Throws(TwitterException::class)
    fun deleteTweet(tweetId: Long) = client.destroyStatus(tweetId)

    @Throws(TwitterException::class)
    fun getDMImageAsStream(url: String) = client.getDMImageAsStream(url)

    @Throws(TwitterException::class)
    fun deleteMessage(messageId: Long) {
        client.destroyDirectMessage(messageId)
    }

    fun getRetweeters(tweetId: Long): List<User> {
        val ids = client.getRetweeterIds(tweetId, INITIAL_CURSOR)
        // Only the first cursor page of retweeter ids is looked up.
        return lookupUsers(ids.iDs).map { User.from(it) }
    }

    /**
     * The user returned by create/destroyBlock is discarded.
     */
    fun toggleBlock(userId: Long, block: Boolean) {
        (if (block) client.createBlock(userId) else client.destroyBlock(userId))
    }

    fun getAuthorization(): Authorization = client.authorization

    fun getUserListsMembership(user: User): List<TwitterList> {
        val result = mutableListOf<TwitterList>()

        var cursor = INITIAL_CURSOR
        do {
            val lists = client.getUserListMemberships(user.id, cursor, true)
            // The next cursor is read before the page is consumed, and the loop runs until it is
            // not positive, collecting every membership page.
            cursor = lists.nextCursor
            lists.forEach { item -> result.add(TwitterList(item)) }
        } while (cursor > 0)
        return result
    }

    fun addUserToList(user: User, list: TwitterList) {
        client.createUserListMember(list.id, user.id)
    }

    fun removeUserFromList(user: User, list: TwitterList) {
        client.destroyUserListMember(list.id, user.id)
    }

    @Throws(TwitterException::class)
    fun updateProfile(
        name: String,
        description: String,
        location: String,
        website: String
    ): twitter4j.User {
        // The parameters are reordered here because twitter4j takes name, url, location,
        // description in that order.
        return client.updateProfile(name, website, location, description)
    }

    @Throws(TwitterException::class)
    fun updateProfileImage(image: InputStream): twitter4j.User = client.updateProfileImage(image)

    @Throws(TwitterException::class)
    fun updateProfileBanner(image: InputStream) {
        client.updateProfileBanner(image)
    }

    fun toggleUserRetweets(userId: Long, retweetsEnabled: Boolean) {
        // Device notifications are always passed as false, and only the retweets flag follows the
        // argument.
        client.updateFriendship(userId, false, retweetsEnabled)
    }

    @Throws(TwitterException::class)
    fun getNoRetweetsUsers(): List<Long> = client.noRetweetsFriendships.iDs.toList()

    fun reportSpam(user: User) {
        client.reportSpam(user.id)
    }

    @Throws(TwitterException::class)
    fun deleteSearch(searchId: Long) {
        client.destroySavedSearch(searchId)
    }

    fun createList(name: String, description: String, isPublic: Boolean) =
        TwitterList(client.createUserList(name, isPublic, description))

    companion object {
        // The start of every cursor sequence; the cursor loops above stop once the API returns a
        // cursor that is not positive.
        const val INITIAL_CURSOR = -1L
    }
}

/**
 * Builds Paging for timeline calls: for example, count 50, sinceId 300 and maxId 500 becomes count
 * 50, since 300, max 499. A null or non-positive id leaves that bound unset.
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
