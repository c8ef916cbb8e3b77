/*
 * Runs a search screen in which one shared stream of SearchView text events is split in two.
 * Unsubmitted typing is debounced into user suggestions, while submitted non-blank text becomes a
 * shared stream handed to SearchColumnAdapter and switches the ViewAnimator to the result pages.
 * Peek actions on the pager come back here to open, save or share media, or to toggle likes. Trend
 * suggestions use the stored trends location if one exists, otherwise the last location from a
 * GoogleApiClient that onStart connects and onStop disconnects. Once a query exists, the options
 * menu can add it as a column or save it.
 */
package it.tallarel.android.fenix2.search

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.jakewharton.rxbinding.widget.RxSearchView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteSearch
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.hideKeyboard
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_search.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class SearchActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; nothing
     * reassigns it, so it stays 0.
     */
    private var PERMISSIONS_ACCESS_COARSE_LOCATION: Int = 0
    /**
     * Set only in the submission stream's doOnNext, so it stays null until the first submitted
     * query; addAsColumn and saveCurrentSearch do nothing before then.
     */
    private var currentQuery: String? = null
    /**
     * Built only by initLocation, so it stays null when a trends location is already stored or
     * permission was refused; the connect and disconnect calls then do nothing.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Read once when the activity is constructed, so the account and client are fixed for this
     * instance's lifetime.
     */
    private val currentAccount: Account = FenixApp.settings.currentAccount
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    private val mediaEntityDownloader = MediaEntityDownloader(this)
    /**
     * Collects the text-event subscriptions so onDestroy can release them together.
     */
    private val uiSubscriptions = CompositeSubscription()

    companion object {

        private const val INITIAL_QUERY = "initial_query"
        // Child indices of viewAnimator, chosen by the adapter observer and by query submission.
        private const val VIEW_SUGGESTIONS = 0
        private const val VIEW_USERS_SUGGESTIONS = 1
        private const val VIEW_RESULTS = 2

        // A null or blank query adds no extra, so onCreate then runs no automatic search.
        fun start(context: Context, query: String? = null) {
            val intent = Intent(context, SearchActivity::class.java)
            if (!query.isNullOrBlank()) {
                intent.putExtra(INITIAL_QUERY, query)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        searchView.queryHint = getString(R.string.search_hint)
        searchView.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // OR-ing keeps the existing IME flags, adds the search action and stops the keyboard from
        // taking over the screen with a fullscreen or extract editor.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN

        searchSuggestions.onQuerySelected = { search(it) }
        searchSuggestions.onDeleteSearch = { deleteSearch(it) }
        searchSuggestions.showLocationChooser = { showTrendsLocationDialog() }

        // Whenever the user-suggestion list changes, the tabs are hidden and the animator shows
        // user suggestions, or the general suggestions if that list is empty; this also takes the
        // screen back from the results.
        usersSuggestions.suggestionsAdapter
                .registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() {
                        tabs.gone()
                        viewAnimator.displayedChild = if (usersSuggestions.suggestionsAdapter.isEmpty) VIEW_SUGGESTIONS else VIEW_USERS_SUGGESTIONS
                    }
                })
        // share() lets both filtered chains below use one listener on the SearchView instead of
        // one each.
        val changeEvents = RxSearchView.queryTextChangeEvents(searchView)
                .share()

        // Typing "ab" then "abc" within 300 ms makes only one suggestion request, for "abc";
        // submitted events are excluded so pressing search does not request suggestions.
        changeEvents.filter { !it.isSubmitted }
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribe { usersSuggestions.showSuggestions(it.queryText().toString()) }
                .addTo(uiSubscriptions)

        // The side effects in doOnNext run only while the stream is subscribed, and nothing in
        // this class subscribes to it directly; share() makes them run once per submission however
        // many subscribers the adapter adds.
        val querySubmission = changeEvents.filter { it.isSubmitted && !it.queryText().isBlank() }
                .map { it.queryText().toString() }
                .doOnNext {
                    Timber.d("SEARCHING! $it")
                    currentQuery = it
                    tabs.visible()
                    viewAnimator.displayedChild = VIEW_RESULTS
                    searchView.hideKeyboard()
                    // Makes onCreateOptionsMenu run again so the menu appears now that the query
                    // is non-empty.
                    supportInvalidateOptionsMenu()
                    usersSuggestions.clearSuggestions()
                }.share()

        val adapter = SearchColumnAdapter(this, querySubmission, { viewPager.peekLayout.show(it) })
        viewPager.adapter = adapter
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // rebuild their result views.
        viewPager.offscreenPageLimit = 2
        tabs.setupWithViewPager(viewPager)

        // Each peek action runs only when the entity or tweet it needs is present; otherwise it is
        // silently ignored.
        viewPager.setOnPeekAction {

            when (it) {
                is PeekAction.OpenImage -> {
                    val entity = it.entity
                    val tweet = it.tweet
                    if (entity != null && tweet != null) {
                        // routeEntity can return null, in which case opening the image does
                        // nothing.
                        routeEntity(entity, tweet)?.run(this)
                    }
                }
                is PeekAction.SaveImage -> {
                    val entity = it.entity
                    if (entity != null) {
                        mediaEntityDownloader.save(entity)
                    }
                }
                is PeekAction.ShareImage -> {
                    val entity = it.entity
                    if (entity != null) {
                        share(entity, this)
                    }

                }
                is PeekAction.LikeTweet -> {
                    val tweet = it.tweet
                    if (tweet != null) {
                        toggleLike(tweet)
                    }
                }
            }
        }

        val initialQuery = intent.getStringExtra(INITIAL_QUERY)
        if (initialQuery != null) {
            // Defers the initial search until the adapter's first finishUpdate, so the submission
            // is emitted only after the pages exist; the callback clears itself so the search runs
            // once.
            adapter.onFinishUpdate = {
                adapter.onFinishUpdate = null
                search(initialQuery)
            }
        }



        // With no stored location, trends fall back to the device location. If permission is
        // already granted, initLocation only builds the client, and the onStart that follows
        // onCreate connects it.
        val savedLocation = FenixApp.settings.trendsLocation
        // -1 means no trends location has been chosen yet
        if (savedLocation != -1) {
            searchSuggestions.loadLocalTrends(savedLocation)
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSIONS_ACCESS_COARSE_LOCATION)
            } else {
                initLocation()
            }
        }
    }

    /**
     * The outcome is only logged, and this subscription is not added to uiSubscriptions.
     */
    private fun deleteSearch(savedSearch: SavedSearch) {
        val searches = FenixApp.database.savedSearches
        deleteSearch(savedSearch.id, twitterClient, searches)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("Search deleted $savedSearch")
                }, {
                    Timber.e(it, "Cannot delete search")
                })
    }

    override fun onDestroy() {
        uiSubscriptions.unsubscribe()
        super.onDestroy()
    }

    /**
     * The result is applied only if the view found at the current item index is a
     * TweetsSearchView; failures are only logged.
     */
    fun toggleLike(tweet: Tweet) {
        val tweetsStore = FenixApp.database.tweetStore
        val mentionsStore = FenixApp.database.mentions
        toggleLike(tweet, currentAccount.id, twitterClient, tweetsStore, mentionsStore)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val currentResultView = viewPager.getChildAt(viewPager.currentItem)
                    if (currentResultView is TweetsSearchView) {
                        currentResultView.updateTweet(it)
                    }
                }, { Timber.e(it, "Cannot toggle like") })
    }

    /**
     * The chosen location is persisted, so the next onCreate loads its trends directly instead of
     * asking for device location.
     */
    private fun showTrendsLocationDialog() {
        val dialog = TrendsLocationDialog()
        dialog.onLocationSelected = {
            FenixApp.settings.trendsLocation = it
            searchSuggestions.loadLocalTrends(it)
        }
        dialog.show(supportFragmentManager, "TrendsLocationDialog")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSIONS_ACCESS_COARSE_LOCATION) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                initLocation()
                // onStart ran while the client was still null, so it is connected here explicitly.
                googleApiClient?.connect()

            } else {
                searchSuggestions.locationNotAvailable()
            }
        }
    }

    private val connectionCallback = object : GoogleApiClient.ConnectionCallbacks {
        override fun onConnected(connectionHint: Bundle?) {
            // getLastLocation returns null when no recent fix exists; the suggestions then show
            // that location is unavailable.
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            if (lastLocation != null) {
                searchSuggestions.loadLocalTrends(lastLocation)
            } else {
                searchSuggestions.locationNotAvailable()
            }
        }

        override fun onConnectionSuspended(cause: Int) {
        }
    }

    private val connectionFailed = GoogleApiClient.OnConnectionFailedListener {
        Timber.w("Google API client connection failed")
        searchSuggestions.locationNotAvailable()
    }

    private fun initLocation() {
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(connectionCallback)
                .addOnConnectionFailedListener(connectionFailed)
                .addApi(LocationServices.API)
                .build()
    }

    override fun onStart() {
        googleApiClient?.connect()
        super.onStart()
    }

    override fun onStop() {
        googleApiClient?.disconnect()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning false shows no menu while the query is empty; after a submission,
        // supportInvalidateOptionsMenu brings this method back to inflate it.
        return if (searchView.query.isEmpty()) {
            false
        } else {
            menuInflater.inflate(R.menu.activity_search, menu)
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_column -> addAsColumn()
            R.id.action_save_search -> saveCurrentSearch()
        }
        // Handled items still go through super, so the returned value comes from the base class.
        return super.onOptionsItemSelected(item)
    }

    fun search(query: String) {
        // Passing true submits the query, so it goes through changeEvents and the same submission
        // path as pressing search on the keyboard.
        searchView.setQuery(query, true)
    }

    /**
     * The column is inserted synchronously and a toast confirms it. Then, on the IO scheduler, an
     * updater built with the stored id fetches the column; if its result is null, no last-read id
     * is stored. Errors are only logged.
     */
    private fun addAsColumn() {
        currentQuery?.let {
            val column = Column(
                    accountId = currentAccount.id,
                    type = Column.Type.SEARCH,
                    query = it
            )

            val columnStore = FenixApp.database.columnStore
            val id = columnStore.addColumn(column)
            shortToast(getString(R.string.column_added, it))

            Observable.defer {
                val tweetsStore = FenixApp.database.tweetStore
                val usersStore = FenixApp.database.userStore
                val filters = FenixApp.database.filters
                val columnUpdater = ColumnUpdater.create(column.copy(id = id), twitterClient, tweetsStore, usersStore, filters)
                val updated = columnUpdater.update().result?.run {
                    columnStore.updateLastReadId(column.copy(id = id), this)
                }
                Observable.just(updated)
            }.subscribeOn(Schedulers.io())
                    .subscribe({}, { Timber.e(it, "Cannot update the new column") })
        }
    }

    /**
     * The remote save and the database insert both run on IO, and the toast is shown on the main
     * thread; a failure in either step shows the cannot_save_search toast.
     */
    private fun saveCurrentSearch() {
        currentQuery?.let {
            Observable
                    .defer {
                        val savedSearch = twitterClient.saveSearch(it)
                        FenixApp.database.savedSearches.add(savedSearch)
                        Observable.just(savedSearch)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ savedSearch ->
                        shortToast(getString(R.string.search_saved, savedSearch.query))
                    }, {
                        shortToast(R.string.cannot_save_search)
                    })
        }

    }
}
