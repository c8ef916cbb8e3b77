/*
 * Runs a periodic background job that trims the stored tweets of every column of every account.
 * The schedule method registers the job only if no pending job has the same id, to run every six
 * hours, persisted across reboots and only while charging. When the job starts, it streams
 * accounts, then each account's columns, on the io scheduler, trims each column's tweets and moves
 * the column's last read id if the store reports a new one. The subscription is held in a
 * composite, so onStopJob can cancel a trim that is still running.
 */
package it.tallarel.android.fenix2.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.text.format.DateUtils
import com.crashlytics.android.Crashlytics
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import java.util.Date

class DataTrimScheduler : JobService() {
  companion object {
    private val JOB_ID = 333
    private val INTERVAL = DateUtils.HOUR_IN_MILLIS * 6

    fun schedule(context: Context) {
      Timber.d("Scheduling data trim")
      val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      val scheduledJobs = jobScheduler.allPendingJobs ?: emptyList()
      // Matching on JOB_ID keeps repeated calls from registering a second copy of the job.
      val existingJob = scheduledJobs.filter { it.id == JOB_ID }
      when {
        existingJob.isNotEmpty() -> Timber.d("Data trim already scheduled")
        else -> {
          val jobBuilder = JobInfo.Builder(JOB_ID, ComponentName(context, DataTrimScheduler::class.java))
              .setPeriodic(INTERVAL)
              .setPersisted(true)
              .setRequiresCharging(true)
          val result = jobScheduler.schedule(jobBuilder.build())
          when (result) {
            JobScheduler.RESULT_SUCCESS -> Timber.d("Scheduled data trim")
            JobScheduler.RESULT_FAILURE -> Timber.d("Failed to schedule data trim")
          }
        }
      }
    }
  }

  private val subscriptions = CompositeSubscription()

  override fun onStopJob(params: JobParameters?): Boolean {
    // Returning true after cancelling asks the system to reschedule the interrupted job.
    subscriptions.unsubscribe()
    return true
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    Timber.d("Start trim job")
    val database = FenixApp.database
    val columnStore = database.columnStore
    val tweetStore = database.tweetStore

    // first() takes the current snapshot of accounts and of each account's columns, so the stream
    // completes instead of waiting for later changes.
    database.accountStore.get().first()
        .flatMap { Observable.from(it) }
        .flatMap { account -> columnStore.get(account.id).first() }
        .flatMap { columns -> Observable.from(columns) }
        .subscribeOn(Schedulers.io())
        .doOnCompleted { FenixApp.syncStatus.lastTrim = Date() }
        .subscribe({ column ->
          val unreadCount = tweetStore.getUnreadCount(column.id, column.accountId, column.lastReadId)
          val maxSize = 3000
          // Keep the unread tweets plus a margin, never more than maxSize and never less than 100
          val keep = if (unreadCount < maxSize) {
            unreadCount + 100
          } else {
            maxSize
          }
          // For example, 50 unread tweets give a keep count of 150, and 3500 unread give 3000.
          val keepCount = Math.max(keep, 100)
          Timber.d("Trimming to $keepCount $column")
          tweetStore.trim(column.id, column.accountId, keepCount)
          // A non-null result becomes the column's stored last read id, and null leaves the column
          // unchanged.
          tweetStore.adjustLastRead(column.id, column.accountId, column.lastReadId)?.let { newLastReadId ->
            columnStore.updateLastReadId(column, newLastReadId)
          }
        }, { err ->
          Timber.e(err, "Cannot trim tweets")
          Crashlytics.logException(err)
          // Passing false tells the system not to retry this run; the periodic schedule still runs
          // it again later.
          jobFinished(params, false)
        }, {
          jobFinished(params, false)
        })
        .addTo(subscriptions)

    // The trim runs on the io scheduler after this returns, so true marks the job as still
    // running until jobFinished reports its end.
    return true
  }
}
