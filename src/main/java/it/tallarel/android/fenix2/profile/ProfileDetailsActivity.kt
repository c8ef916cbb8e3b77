/*
 * Shows the current account's profile sections as swipeable tabs. onCreate applies the theme, sets
 * up the toolbar with an up arrow and the account name as title, and connects
 * ProfileDetailsAdapter to both the ViewPager and the TabLayout. It then jumps to the page named
 * by the initialPage extra, which start puts into the launching intent.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.support.v4.view.ViewPager
import android.view.MenuItem

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme

class ProfileDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // from the layout pick it up.
        applyCurrentTheme(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val account = FenixApp.settings.currentAccount
        supportActionBar?.title = account.name

        // The peek callback is empty, so peek events from the tweets and likes pages have no
        // effect on this screen.
        val adapter = ProfileDetailsAdapter(this, account) {

        }

        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        // The extra holds a page-title string id, not an index. When it is absent, the tweets
        // title is used, which maps to page 0.
        val initialPage = intent.getIntExtra("initialPage", R.string.tweets)
        findViewById<ViewPager>(R.id.viewPager).currentItem = adapter.getPagePosition(initialPage)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow closes this screen.
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * initialPage must be one of the adapter's title ids; for example, R.string.likes opens
         * the third tab.
         */
        fun start(context: Context, initialPage: Int = R.string.tweets) {
            val intent = Intent(context, ProfileDetailsActivity::class.java)
            intent.putExtra("initialPage", initialPage)

            context.startActivity(intent)
        }
    }
}
