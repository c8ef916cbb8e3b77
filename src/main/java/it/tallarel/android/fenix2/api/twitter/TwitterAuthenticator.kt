/*
 * Runs the Twitter OAuth login through twitter4j. getAuthenticationUrl fetches a request token,
 * keeps it in a field and emits the URL the user must open. The redirect back to the callback
 * scheme goes to handleRedirect, which trades the stored request token and the verifier for an
 * access token, verifies the user and pushes the resulting Account into loginObservable.
 * getAuthenticationUrl must have run first, because the exchange reuses the token it stored.
 */
package it.tallarel.android.fenix2.api.twitter

import android.net.Uri
import android.support.annotation.CheckResult

import it.tallarel.android.fenix2.data.model.Account

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.Subject

import twitter4j.TwitterFactory
import twitter4j.auth.RequestToken

class TwitterAuthenticator(consumerKey: TwitterConsumerKey) {

    /**
     * A PublishSubject delivers only to current subscribers, and once it receives completion or an
     * error it ignores later events.
     */
    val loginObservable: Subject<Account, Account> = PublishSubject.create<Account>()

    private val twitterClient = TwitterFactory().instance
    private var requestToken: RequestToken? = null

    init {
        with(twitterClient) {
            setOAuthConsumer(consumerKey.key, consumerKey.secret)
        }
    }

    @CheckResult fun getAuthenticationUrl(): Observable<String> {
        // No scheduler is set, so the blocking token request runs on whatever thread subscribes.
        return Observable.create { subscriber ->
            requestToken = twitterClient.getOAuthRequestToken(CALLBACK_URL)
            if (requestToken != null) {
                subscriber.onNext(requestToken?.authenticationURL)
            } else {
                subscriber.onError(AuthenticationException("Cannot retrieve authentication URL"))
            }
            subscriber.onCompleted()
        }
    }

    /**
     * Returns true for any URL with the callback scheme, even when the verifier is missing; other
     * URLs return false and emit nothing.
     */
    fun handleRedirect(url: String?): Boolean {
        val uri = Uri.parse(url)
        val isRedirect = uri != null && uri.scheme == CALLBACK_SCHEME
        if (isRedirect) {
            val oauthVerifier = uri.getQueryParameter("oauth_verifier")
            if (oauthVerifier != null) {
                // The token exchange and credential check run on the io scheduler, and the result
                // or error reaches loginObservable on the main thread.
                Observable.create<Account> { subscriber ->
                    val accessToken = twitterClient.getOAuthAccessToken(requestToken, oauthVerifier)
                    val user = twitterClient.verifyCredentials()
                    if (user != null && accessToken != null) {
                        val token = accessToken.token
                        val tokenSecret = accessToken.tokenSecret
                        val account = Account.from(token, tokenSecret, user)
                        subscriber.onNext(account)
                        subscriber.onCompleted()
                    } else {
                        subscriber.onError(AuthenticationException("Cannot retrieve authenticated user"))
                    }
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(loginObservable)
            } else {
                loginObservable.onError(AuthenticationException("Cannot retrieve oauth verifier from callback $url"))
            }
        }
        return isRedirect
    }

    companion object {

        const val CALLBACK_SCHEME = "fenix-callback"
        const val CALLBACK_URL = "$CALLBACK_SCHEME:///"
    }

}
