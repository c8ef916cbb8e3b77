/*
 * Drives the login screen by fetching the authentication URL on an IO thread and handing it to the
 * view on the main thread. It passes WebView redirects to the authenticator and listens on the
 * authenticator's login stream, which yields the signed-in Account. Each subscription is added to
 * the inherited `subscriptions`.
 */
package it.tallarel.android.fenix2.login

import com.crashlytics.android.Crashlytics

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.TwitterAuthenticator
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class LoginPresenter(private val view: View):
        Presenter(){

    private val accountStore = FenixApp.database.accountStore
    private val columnStore = FenixApp.database.columnStore
    private val settings = FenixApp.settings

    private val twitterAuthenticator = TwitterAuthenticator(FenixApp.settings.twitterKey)

    override fun start() {
        super.start()

        // A failure here, or on the login stream below, sends the view to `loginError`.
        showLoginPage()

        twitterAuthenticator.loginObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ addAccount(it) },
                        { view.loginError() })
                .addTo(subscriptions)
    }

    /**
     * The URL is ignored; any finished page switches the view to its login child.
     */
    fun onPageFinished(url: String?) {
        view.showLoginView()
    }

    fun handleRedirect(url: String?): Boolean {
        return twitterAuthenticator.handleRedirect(url)
    }

    private fun showLoginPage() {
        subscriptions.add(twitterAuthenticator.getAuthenticationUrl()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { view.loadPage(it) },
                        {
                            Crashlytics.logException(it)
                            Timber.e(it, "Cannot show login pages")
                            view.loginError()
                        }))
    }

    /**
     * The account is stored before its default columns are created and before it becomes the
     * current account; only then is the view told to move on.
     */
    private fun addAccount(account: Account) {
        accountStore.add(account)
        columnStore.initDefaultColumns(account.id)
        settings.currentAccountId = account.id
        view.loginSuccessful()
    }

    interface View {
        fun showLoginView()
        fun loadPage(url: String)
        fun loginError()
        fun loginSuccessful()
    }
}
