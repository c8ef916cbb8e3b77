/*
 * Puts the app straight into a signed-in state for tests. It builds an Account with the
 * StubServer's tokens for the user id, stores a consumer key with no forced update, creates
 * default columns and makes the account current.
 */
package it.tallarel.android.fenix2

import it.tallarel.android.fenix2.api.twitter.TwitterConsumerKey
import it.tallarel.android.fenix2.data.model.Account
import stubserver.StubServer
import java.util.Date

/**
 * Leaves the app as a finished sign-in does (LoginPresenter.addAccount), behind the licence check:
 * a consumer key stored, the account with its tokens, its default columns, the current account.
 */
fun signIn(server: StubServer, userId: Long, screenName: String): Account {
    val account = Account(userId, screenName.capitalize(), screenName, "https://pbs.twimg.com/$screenName.jpg", null,
            server.accessToken(userId), server.accessTokenSecret(userId), false, Date(0), "", "", "")
    FenixApp.settings.twitterKey = TwitterConsumerKey("consumer key", "consumer secret")
    FenixApp.settings.forceUpdateTwitterKey = false
    FenixApp.database.accountStore.add(account)
    // Tests read an account's home or timeline column right after signing in, so the columns are
    // created here.
    FenixApp.database.columnStore.initDefaultColumns(account.id)
    FenixApp.settings.currentAccountId = account.id
    return account
}
