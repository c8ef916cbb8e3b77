/*
 * Shows a dialog listing trend locations grouped by country and reports the chosen location's id
 * through onLocationSelected. Locations load on the io thread once the dialog is built, then the
 * adapter is set on the main thread and the animator switches to child 1; the subscription sits in
 * a composite cleared in onDestroy.
 */
package it.tallarel.android.fenix2.search

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.ExpandableListView
import android.widget.ViewAnimator
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import twitter4j.Location

/**
 * A [DialogFragment] to select a [Location] from the available list.
 */
class TrendsLocationDialog : DialogFragment() {

  var onLocationSelected: ((Int) -> Unit)? = null
  private val subscriptions = CompositeSubscription()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val rootView = activity.layoutInflater.inflate(R.layout.dialog_trends_location, null)
    val listView: ExpandableListView = rootView.findViewById(R.id.location_list)
    val contentAnimator: ViewAnimator = rootView.findViewById(R.id.content_animator)
    val twitterClient = FenixApp.api.twitterClient()
    listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
      onLocationSelected?.invoke(id.toInt())
      dismiss()
      true
    }
    Observable.defer {
      val locations = twitterClient.trendsLocations()
      // Blank country names get no group header, though their locations still sit in
      // groupedLocations under that key.
      val countries = locations.map { it.countryName }.distinct().filter { it.isNotBlank() }.sorted()
      val groupedLocations = locations
          .groupBy { it.countryName }
          .mapValues { it.value.sortedBy { it.name } }
      Observable.just(countries to groupedLocations)
    }.subscribeOn(Schedulers.io())
        .onErrorReturn { emptyList<String>() to emptyMap<String, List<Location>>() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { (countries, groupedLocations) ->
          listView.setAdapter(LocationsAdapter(countries, groupedLocations))
          contentAnimator.displayedChild = 1
        }.addTo(subscriptions)
    return AlertDialog.Builder(activity)
        .setView(rootView)
        .setNegativeButton(R.string.cancel) { dialog, which -> }
        .create()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels a pending load so its callback cannot touch the views of a destroyed dialog.
    subscriptions.clear()
  }

}
