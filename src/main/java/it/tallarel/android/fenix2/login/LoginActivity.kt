/*
 * Shows a login page in a WebView and leaves the flow to LoginPresenter. The presenter supplies
 * the page URL through `loadPage`, the WebView reports finished pages and redirects back to it,
 * and the presenter ends the flow by calling `loginSuccessful` or `loginError`.
 */
package it.tallarel.android.fenix2.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.shortToast

import kotlinx.android.synthetic.main.activity_login.*

import timber.log.Timber

class LoginActivity : AppCompatActivity(), LoginPresenter.View {
    lateinit var presenter: LoginPresenter

    /**
     * Indices passed to `container.setDisplayedChild`; LOGIN_VIEW is selected once a page has
     * finished loading.
     */
    companion object Children {
        val LOADING_VIEW = 0
        var LOGIN_VIEW = 1
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Drops cookies from any earlier session so they are not sent to the login page.
        CookieManager.getInstance().removeAllCookie()

        loginWebView.settings.javaScriptEnabled = true
        loginWebView.settings.setAppCacheEnabled(false)
        // These callbacks use `presenter` even though it is assigned below; they only run after a
        // page load, and the first load starts from the presenter's own `start`.
        loginWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                presenter.onPageFinished(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true stops the WebView from loading the URL itself.
                return presenter.handleRedirect(url)
            }
        }

        presenter = LoginPresenter(this)
        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.stop()
    }

    override fun showLoginView() {
        container.setDisplayedChild(LOGIN_VIEW)
    }

    override fun loadPage(url: String) {
        loginWebView.loadUrl(url)
    }

    override fun loginError() {
        Timber.d("ERROR")
        shortToast("Cannot connect to Twitter")

        // Clears the task so the user lands on a fresh welcome screen with nothing behind it.
        startActivity(Intent(this, WelcomeActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun loginSuccessful() {
        MainActivity.firstLaunch(this)
        finish()
    }
}
