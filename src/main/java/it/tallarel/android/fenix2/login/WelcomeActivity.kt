/*
 * Routes the app's entry point. With a current account it either opens the screen for a VIEW link
 * through `viewAction` or opens MainActivity, and then finishes. Without one it shows the welcome
 * screen, where the login button runs a licence check through Checker. The text downloaded by the
 * check supplies the Twitter consumer key and secret, which are stored in settings before
 * LoginActivity opens. `viewAction` maps link paths to the compose, search, tweet detail and
 * profile screens.
 */
package it.tallarel.android.fenix2.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.jakewharton.rxbinding.view.clicks

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterConsumerKey
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.fadeIn
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.isNetworkAvailable

import kotlinx.android.synthetic.main.activity_welcome.*

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class WelcomeActivity : AppCompatActivity() {
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)

        // -1 marks that no account is selected.
        if(FenixApp.settings.currentAccountId != -1L) {
            if(!viewAction(this, intent)) {
                // Overwrites the stored key with a fixed pair once, then clears the flag so later
                // launches skip this step.
                if (FenixApp.settings.forceUpdateTwitterKey) {
                    FenixApp.settings.twitterKey = TwitterConsumerKey("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET")
                    FenixApp.settings.forceUpdateTwitterKey = false
                }

                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            // Cleared here as well, so the fixed pair is not applied after a login that stored its
            // key from the check.
            FenixApp.settings.forceUpdateTwitterKey = false
            setContentView(R.layout.activity_welcome)

            // Each tap starts a new check only when a network is available; otherwise the offline
            // message fades in.
            loginButton.clicks()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe  {
                        if(isNetworkAvailable()){
                            progressBar.visible()
                            errorLabel.gone()

                            Checker(this, {
                                // The first line becomes the consumer key and the second the
                                // secret; a body "k\ns" yields key "k" and secret "s".
                                val it = it.split("\n")
                                FenixApp.settings.twitterKey = TwitterConsumerKey(it[0], it[1])
                                startActivity(Intent(this, LoginActivity::class.java))
                                finish()
                            }, {
                                // Posted to the main thread because the failure callback changes
                                // views; it shows the code, for example -200 when the expansion
                                // download returned nothing.
                                runOnUiThread({
                                    progressBar.gone()
                                    errorLabel.visible()
                                    errorLabel.text = "Cannot connect to Twitter (error $it)"
                                })
                            })
                                    .check()
                        } else {
                            errorLabel.setText(R.string.you_are_offline)
                            errorLabel.fadeIn()
                        }
                    }
                    .addTo(subscriptions)

            version.text = "Version 2.0-preview19"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

}

/**
 * Returns true only when it started a screen for the link. It returns false for a non-VIEW or null
 * intent, a missing path, no path segments, or a path that no branch accepts, which lets the
 * caller open MainActivity instead.
 */
internal fun viewAction(context: Context, intent: Intent?): Boolean {
    if (Intent.ACTION_VIEW == intent?.action) {
        val uri = intent?.data ?: return false
        val path = uri.path ?: return false
        val pathSegments = uri.pathSegments
        if (pathSegments == null || pathSegments.isEmpty()) {
            return false
        }
        Timber.d(uri.toString())
        Timber.d("PATH = $pathSegments")
        if (path.startsWith("/intent/tweet")) {
            val text = uri.getQueryParameter("text") ?: ""
            val url = uri.getQueryParameter("url")
            // Text "hi" with url "u" becomes "hi\nu"; a missing text gives an empty string before
            // the url.
            val tweetText = if (url != null) text + "\n" + url else text
            
            ComposeActivity.start(context, tweetText)
            return true
        } else if (path.startsWith("/search")) {
            val query = uri.getQueryParameter("q")
            // A /search path with a blank or missing q returns false without trying the other
            // branches.
            if (query.isNullOrBlank().not()) {
                SearchActivity.start(context, query!!)
                return true
            }
        } else if (pathSegments.contains("status")) {
            // For a path /someone/status/123 the segments are [someone, status, 123], so index 2
            // gives 123; a missing or non-numeric third segment returns false.
            val tweetId = pathSegments.getOrNull(2)?.toLongOrNull()
            if (tweetId != null) {
                TweetDetailActivity.start(context, tweetId)
                return true
            }
        } else if (path.startsWith("/intent/user")) {
            val screenName = uri.getQueryParameter("screen_name")
            val userId = uri.getQueryParameter("user_id")
            if (screenName.isNullOrBlank().not()) {
                UserProfileActivity.start(context, screenName!!)
                return true
            }
        } else {
            // A single segment such as /someone is taken as a screen name.
            if (pathSegments.size == 1) {
                UserProfileActivity.start(context, pathSegments[0])
                return true
            }
        }
    }
    return false
}
