package it.tallarel.android.fenix2.search

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import android.widget.ListView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.user.UserProfileActivity
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Suggestion view for users.
 */
class SearchUsersSuggestionView(context: Context?, attrs: AttributeSet?) : ListView(context, attrs) {

  val suggestionsAdapter = UserSuggestionAdapter(context)

  private val twitterClient = FenixApp.api.twitterClient()
  private var filterSubscription: Subscription? = null
  private var skipNext = false

  init {
    adapter = suggestionsAdapter
    setOnItemClickListener { parent, view, position, id ->
      context?.let {
        UserProfileActivity.start(it,
            suggestionsAdapter[position])
      }
    }
  }

  fun showSuggestions(query: String) {
    // The skip flag applies to one call only and is reset here.
    if (skipNext) {
      Timber.d("Skipping user suggestions $query")
      skipNext = false
      return
    }
    // The search runs on the io thread only once subscribed, and a blank query returns an empty
    // list without calling the client. The previous search is cancelled, so its late result
    // cannot replace this one's.
    filterSubscription?.unsubscribe()
    filterSubscription = Observable.defer {
      Observable.just(if (query.isNotBlank()) twitterClient.searchUsers(query) else emptyList())
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn { emptyList() }
        .subscribe { users ->
          suggestionsAdapter.users = users
          suggestionsAdapter.notifyDataSetChanged()
        }
    Timber.d("STARTED FILTER $query -> $filterSubscription")
  }

  fun clearSuggestions() {
    Timber.d("CLEAR FILTER -> $filterSubscription")
    // A null subscription also counts as no filter running.
    if (filterSubscription?.isUnsubscribed ?: true) {
      // No filter running: the next showSuggestions call is skipped.
      skipNext = true
    } else {
      // Unsubscribing stops a pending search from replacing the adapter's users.
      filterSubscription!!.unsubscribe()
    }
  }

}
