/*
 * Drives a column screen. start() subscribes to the column record for the last-read position, to
 * stored tweets for display, to refresh events that run the column updater on an IO thread, and to
 * scroll-idle events that save the last-read id. Every subscription joins the inherited
 * subscriptions set. loadMore runs the updater's loadMore in the background, with a flag that
 * stops overlapping runs. Last-read ids go through columnStore.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class BaseColumnPresenter(column: Column, view: ColumnPresenter.View) : ColumnPresenter(column, view) {

  private var loadingMore = false

  /**
   * The updater is picked by ColumnUpdater.create from the column, the client and the stores.
   */
  private val columnUpdater = ColumnUpdater.create(column, twitterClient, tweetStore, userStore, filters)

  override fun start() {
    super.start()
    // Listen for updates on this column
    columnStore.getColumn(column.id)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          Timber.d("-> GOT COLUMN $it")
          // Only a non-null lastReadId is passed to the view.
          it.lastReadId?.let { view.updateLastRead(it) }
        }.addTo(subscriptions)

    // Get tweets for this column
    tweetStore.get(column)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { tweets: List<Tweet> -> view.showTweets(tweets) }.addTo(subscriptions)

    // Refresh column. A failed update is logged here, so later refreshes are still handled.
    view.onRefresh()
        .observeOn(Schedulers.io())
        .doOnNext {
          try {
            // refreshFinished runs on the main thread after each attempt, whether it succeeded or
            // not.
            columnUpdater.update()
          } catch (error: Exception) {
            Timber.e(error, "There was a fatal error when updating column $column")
          }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ view.refreshFinished() }, { error ->
          view.refreshFinished()
          Timber.e(error, "There was a fatal error when updating column $column")
        }).addTo(subscriptions)

    // Scroll Idle
    view.scrollIdle()
        .observeOn(Schedulers.io())
        .subscribe({
          // The save runs on the IO thread, because observeOn moves scroll events there.
          saveLastRead()
        }).addTo(subscriptions)
  }

  override fun loadMore() {
    if (!loadingMore) {
      // Prevents overlapping loads. The flag is cleared when loading ends, with or without error.
      loadingMore = true
      // defer holds back the loadMore call until subscription, so it runs on the IO scheduler.
      Observable.defer { Observable.just(columnUpdater.loadMore()) }
          .subscribeOn(Schedulers.io())
          .subscribe({
            loadingMore = false
          }, { error ->
            loadingMore = false
            Timber.e(error, "There was a fatal error when loading more tweets for column $column")
          }).addTo(subscriptions)
    }
  }

  override fun saveLastRead() {
    view.lastRead()?.let {
      Timber.d("SAVING LAST READ $it")
      // Nothing is saved when the view reports no last-read id.
      columnStore.updateLastReadId(column, it)
    }
  }

  override fun getLastRead(): Long? {
    return columnStore.getLastReadId(column)
  }

}
