/*
 * Shows the stored mute filters as four titled sections that share one adapter. The user can add
 * keyword filters through a dialog and delete any filter from its row. Adding and deleting only
 * write to the database. Rows are refreshed only by the getFilters subscription, which splits each
 * emitted list by filter subtype into the groups and switches the empty view. That subscription
 * lives until onDestroy clears it.
 */
package it.tallarel.android.fenix2.filters

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.ViewAnimator

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class FiltersActivity : AppCompatActivity() {

    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in effect before
        // the layout is inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filters)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.title = getString(R.string.mute_filters)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val filters = FenixApp.database.filters
        val adapter = FilterAdapter()
        (findViewById(R.id.list) as RecyclerView).adapter = adapter
        (findViewById(R.id.list) as RecyclerView).layoutManager = LinearLayoutManager(this)

        // An empty or blank word would match (nearly) every text, so nothing is added for it.
        val onAddFilter: (String) -> Unit = { keyword ->
            if (keyword.isNotBlank()) filters.add(Filter.Keyword(keyword = keyword))
        }
        // A dialog restored with the screen adds through this screen's callback too.
        (supportFragmentManager.findFragmentByTag("FilterWordDialog") as? FilterWordDialog)?.onAddFilter = onAddFilter

        // The holder's position is read at click time, so a row shifted by earlier changes still
        // maps to its current filter; a null lookup deletes nothing.
        val onDelete: (RecyclerView.ViewHolder) -> Unit = {
            adapter[it.adapterPosition]?.let { filter -> filters.delete(filter.id) }
        }

        // Each Group registers itself with the adapter when it is built and starts empty, so it
        // takes no rows until the first emission.
        val words = Group(getString(R.string.muted_words), listOf(), adapter, onDelete = onDelete)
        val hashtags = Group(getString(R.string.muted_hashtags), listOf(), adapter, onDelete = onDelete)
        val users = Group(getString(R.string.muted_users), listOf(), adapter, onDelete = onDelete)
        val clients = Group(getString(R.string.muted_clients), listOf(), adapter, onDelete = onDelete)

        // Observed on the main thread because the subscriber touches views; each group update
        // notifies the whole adapter, so one emission triggers four refreshes.
        filters.getFilters()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { it ->
                    words.update(it.filterIsInstance<Filter.Keyword>())
                    hashtags.update(it.filterIsInstance<Filter.Hashtag>())
                    users.update(it.filterIsInstance<Filter.User>())
                    clients.update(it.filterIsInstance<Filter.Client>())

                    (findViewById(R.id.viewAnimator) as ViewAnimator).displayedChild = if (it.isEmpty()) 1 else 0
                }
                .addTo(subscriptions)

        (findViewById(R.id.addFilter) as FloatingActionButton).setOnClickListener {
            // Each tap creates a fresh dialog under the same tag that the restore lookup above
            // searches for.
            FilterWordDialog().apply {
                this.onAddFilter = onAddFilter
            }.show(supportFragmentManager, "FilterWordDialog")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribes so no later emission reaches the views of a destroyed activity.
        subscriptions.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
