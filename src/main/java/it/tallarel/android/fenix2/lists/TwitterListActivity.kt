/*
 * Screen for one Twitter list. It reads the list from the "list" intent extra, puts the list's
 * name in the toolbar and pages between the list's tweets and members with tabs. start builds the
 * intent with that extra, so it is the way to open this screen.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.util.applyCurrentTheme

class TwitterListActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twitter_list)
        // The extra must be present, because list.name below is read without a null check.
        val list = intent.getParcelableExtra<TwitterList>("list")
        setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
        supportActionBar?.title = list.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // onPeek does nothing, so peek events from the tweets page are ignored here.
        val adapter = TwitterListAdapter(context = this, list = list, onPeek = {})
        findViewById<ViewPager>(R.id.contentPager).adapter = adapter
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.contentPager))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow just finishes this activity.
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun start(context: Context, list: TwitterList) {
            val i = Intent(context, TwitterListActivity::class.java)
            i.putExtra("list", list)
            context.startActivity(i)
        }
    }
}
