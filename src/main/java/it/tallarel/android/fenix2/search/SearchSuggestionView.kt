/*
 * A RecyclerView that shows search suggestions in three groups: saved searches, local trends and
 * worldwide trends. On attach it builds the groups with one shared adapter, follows the current
 * account's saved searches and fetches worldwide trends off the main thread. Local trends load
 * only when a caller passes a place id or a location, and a caller can show a location-chooser
 * entry in their place instead. Every subscription goes into one composite that is cleared on
 * detach. Selections and deletions leave through the three callback properties.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.location.Location
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import twitter4j.GeoLocation
import twitter4j.Trend

class SearchSuggestionView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var onQuerySelected: (String) -> Unit = { TODO() }
    var onDeleteSearch: (SavedSearch) -> Unit = { TODO() }
    var showLocationChooser: () -> Unit = { TODO() }

    private val suggestionAdapter: SearchSuggestionAdapter = SearchSuggestionAdapter()
    private val subscriptions: CompositeSubscription = CompositeSubscription()
    /**
     * These are read once at construction, so the account stays fixed for the life of this view.
     */
    private val currentAccount: Account = FenixApp.settings.currentAccount
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    private val savedSearches: SavedSearches = FenixApp.database.savedSearches

    /**
     * This is kept as a field because the later local-trend calls update it. It stays null until
     * the first attach, so a local-trend result that arrives earlier is dropped.
     */
    private var localTrends: Group? = null

    /**
     * A trend is passed on as its name only.
     */
    private val trendSelected: (Trend) -> Unit = { onQuerySelected(it.name) }

    private val searchSelected: (String) -> Unit = { onQuerySelected(it) }

    override fun onFinishInflate() {
        super.onFinishInflate()

        layoutManager = LinearLayoutManager(context)
        adapter = suggestionAdapter
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The groups are rebuilt, empty, on every attach.
        val savedSearchesGroup = Group(
                context.getString(R.string.saved_searches),
                emptyList(),
                suggestionAdapter)
        localTrends = Group(context.getString(R.string.trends), emptyList(), suggestionAdapter)
        val globalTrends = Group(context.getString(R.string.worldwide_trends),
                emptyList(), suggestionAdapter
        )

        savedSearches.get(currentAccount.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // An empty result hides the group. A non-empty one shows it, ends loading and
                    // replaces its entries, so a later emission that becomes empty hides it again.
                    if (it.isEmpty()) {
                        savedSearchesGroup.hide()
                    } else {
                        savedSearchesGroup.isVisible = true
                        savedSearchesGroup.isLoading = false
                        savedSearchesGroup.update(it.map {
                            SavedSearchSuggestion(it, searchSelected, onDeleteSearch)
                        })
                    }
                }.addTo(subscriptions)

        // defer delays the blocking call until subscription, so it runs on the io scheduler and
        // not on the calling thread. A failure turns into an empty array, so the group still stops
        // loading.
        Observable.defer { Observable.just(twitterClient.globalTrends()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { arrayOf() }
                .subscribe {
                    globalTrends.isLoading = false
                    globalTrends.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels pending trend requests and the saved-search subscription so no result is
        // delivered to a detached view. clear() keeps the composite usable for the next attach.
        subscriptions.clear()
    }

    /**
     * Fetches trends for a place id. The results replace the local group's entries, and a failure
     * leaves it empty but no longer loading.
     */
    fun loadLocalTrends(woeid: Int) {
        Observable.defer { Observable.just(twitterClient.localTrends(woeid)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyArray() }
                .subscribe {
                    localTrends?.isLoading = false
                    localTrends?.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    fun loadLocalTrends(location: Location) {
        // Only latitude and longitude are passed on. The request then runs like the place-id
        // overload.
        val geo = GeoLocation(location.latitude, location.longitude)
        Observable.defer { Observable.just(twitterClient.localTrends(geo)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyList() }
                .subscribe {
                    localTrends?.isLoading = false
                    localTrends?.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    /**
     * Ends loading and shows a single entry that opens the location chooser in place of trends.
     * Posted, so a call that comes before the view is attached waits for localTrends.
     */
    fun locationNotAvailable() {
        post {
            localTrends?.isLoading = false
            localTrends?.update(listOf(ChooseLocationSuggestion(showLocationChooser)))
        }
    }

}
