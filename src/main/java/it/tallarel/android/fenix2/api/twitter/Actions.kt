/*
 * Wraps each Twitter write action (deleting a message, tweet or saved search, retweeting, liking,
 * reporting spam, creating a list) in a cold Observable. Nothing runs until subscription. The
 * client call sits inside defer, so each subscriber sends its own request. The call runs on the io
 * scheduler, and the local stores are changed in doOnNext on that same thread, only after a value
 * is emitted. @CheckResult flags callers that drop the Observable without subscribing.
 */
package it.tallarel.android.fenix2.api.twitter

import android.support.annotation.CheckResult
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.TwitterLists
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber
import twitter4j.TwitterException

/**
 * Deferred so the request runs once per subscription on the io scheduler. Only TwitterException
 * becomes false; any other failure reaches onError.
 */
@CheckResult fun deleteMessage(messageId: Long, client: TwitterClient, messages: DirectMessages): Observable<Boolean> = Observable.defer {
    // Starts true, so a call that returns normally counts as deleted; only the catch below can
    // turn it false.
    var deleted = true
    try {
        client.deleteMessage(messageId)
    } catch (e: TwitterException) {
        Timber.e(e, "Cannot delete message")
        // A 404 means the message no longer exists, so it counts as deleted
        deleted = e.statusCode == 404
    }
    Observable.just(deleted)
}.subscribeOn(Schedulers.io()).doOnNext {
    // The local copy is removed only after the server delete succeeded or returned 404.
    if (it) {
        messages.delete(messageId)
    }
}

/**
 * Follows the deleteMessage pattern. A TwitterException other than 404 emits false and leaves both
 * stores untouched, while any other exception goes to onError.
 */
@CheckResult fun deleteTweet(tweetId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Boolean> = Observable.defer {
    var deleted = true
    try {
        client.deleteTweet(tweetId)
    } catch (e: TwitterException) {
        Timber.e(e, "Cannot delete tweet")
        // A 404 means the tweet no longer exists, so it counts as deleted
        deleted = e.statusCode == 404
    }
    Observable.just(deleted)
}.subscribeOn(Schedulers.io()).doOnNext {
    if (it) {
        // Both stores are cleared by id, so the tweet leaves every store this function is given.
        tweetsStore.deleteTweet(tweetId)
        mentions.deleteTweet(tweetId)
    }
}

/**
 * The input tweet's flag picks the call: if it is already retweeted, the retweet is undone. The
 * emitted Tweet is the input copied with the flag flipped, and the server response is dropped.
 */
@CheckResult fun toggleRetweet(tweet: Tweet, accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> = Observable.defer {
    // No TwitterException is caught here, unlike the delete functions, so a failed retweet or undo
    // goes to onError and the subscriber gets no Tweet.
    Observable.just(if (tweet.isRetweetedByMe) client.undoRetweet(tweet.id) else client.retweet(tweet.id))
}.subscribeOn(Schedulers.io()).doOnNext {
    // Runs on the io thread only after the request returned, so a thrown error skips these store
    // updates.
    val isRetweeted = !tweet.isRetweetedByMe
    tweetsStore.toggleRetweeted(tweet.id, accountId, isRetweeted)
    mentions.toggleRetweeted(tweet.id, accountId, isRetweeted)
}.map { tweet.copy(isRetweetedByMe = !tweet.isRetweetedByMe) }

/**
 * Mirrors toggleRetweet, with isFavoritedByMe picking like or undoLike. Example: a tweet with
 * isFavoritedByMe = true gets undoLike, isLiked becomes false, removeUnlikedTweet runs, and the
 * emitted copy has the flag false.
 */
@CheckResult fun toggleLike(tweet: Tweet, accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> = Observable.defer {
    Observable.just(if (tweet.isFavoritedByMe) client.undoLike(tweet.id) else client.like(tweet.id))
}.subscribeOn(Schedulers.io()).doOnNext {
    val isLiked = !tweet.isFavoritedByMe
    tweetsStore.toggleLiked(tweet.id, accountId, isLiked)
    mentions.toggleLiked(tweet.id, accountId, isLiked)
    // Unliking also passes the tweet to removeUnlikedTweet.
    if (!isLiked) {
        tweetsStore.removeUnlikedTweet(tweet)
    }
}.map { tweet.copy(isFavoritedByMe = !tweet.isFavoritedByMe) }

/**
 * Emits Unit once the client call returns. Every exception, TwitterException included, reaches
 * onError, and no store is touched.
 */
@CheckResult fun reportSpam(user: User, client: TwitterClient): Observable<Unit> = Observable.defer {
    client.reportSpam(user)
    Observable.just(Unit)
}.subscribeOn(Schedulers.io())

/**
 * Follows the delete pattern: a 404 also clears the local copy, and other TwitterExceptions emit
 * false.
 */
@CheckResult fun deleteSearch(searchId: Long, client: TwitterClient, savedSearches: SavedSearches): Observable<Boolean> = Observable.defer {
    var deleted = true
    try {
        client.deleteSearch(searchId)
    } catch (e: TwitterException) {
        Timber.e(e, "Cannot delete search")
        // A 404 means the search no longer exists, so it counts as deleted
        deleted = e.statusCode == 404
    }
    Observable.just(deleted)
}.subscribeOn(Schedulers.io()).doOnNext {
    if (it) {
        // Saved searches are keyed by account, so the client's account id scopes the delete.
        savedSearches.delete(client.account.id, searchId)
    }
}

/**
 * Failures are not caught, so a failed request reaches onError and nothing is added to lists.
 */
@CheckResult fun createList(client: TwitterClient, lists: TwitterLists, name: String, description: String, isPublic: Boolean): Observable<TwitterList> = Observable.defer {
    Observable.just(client.createList(name, description, isPublic))
}.subscribeOn(Schedulers.io())
        .doOnNext {
            // The list returned by the server is stored, not one built from the arguments.
            lists.add(it)
        }

@JvmName("toggleRetweetOf") @CheckResult fun Tweet.toggleRetweet(accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> = toggleRetweet(this, accountId, client, tweetsStore, mentions)

/**
 * Extension form of toggleLike, renamed on the JVM for the same signature clash.
 */
@JvmName("toggleLikeOf") @CheckResult fun Tweet.toggleLike(accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> = toggleLike(this, accountId, client, tweetsStore, mentions)
