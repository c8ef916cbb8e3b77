/*
 * Runs the settings sync as a persisted periodic JobScheduler job that needs an idle device and
 * any network. onStartJob moves the work to an io thread and returns true, so the job stays open
 * until jobFinished is called after the sync. On API 24 and up, each finish or stop also cancels
 * and re-registers the job.
 */
package it.tallarel.android.fenix2.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import it.tallarel.android.fenix2.FenixApp
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

class SettingsSyncScheduler : JobService() {

    private var subscription: Subscription? = null

    override fun onStopJob(params: JobParameters?): Boolean {
        subscription?.unsubscribe()
        if (Build.VERSION.SDK_INT >= 24) {
            reschedule()
        }
        // false asks the system not to retry this stopped run.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        subscription = Observable.defer {
            SettingsSync().sync()
            FenixApp.syncStatus.lastBackgroundSettingsSync = Date()
            // false means no retry; the periodic schedule brings the next run.
            jobFinished(params, false)
            if (Build.VERSION.SDK_INT >= 24) {
                reschedule()
            }
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io()).subscribe()
        return true
    }

    private fun reschedule() {
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling first is needed because schedule returns early while a job with JOB_ID is
        // still pending.
        jobScheduler.cancel(JOB_ID)
        schedule(this)
    }

    companion object {
        private const val JOB_ID = 777
        /**
         * 3 * 60 * 60 * 1000 = 10,800,000 ms.
         */
        private const val INTERVAL: Long = 3 * 60 * 60 * 1000 //3h

        fun schedule(context: Context) {
            Timber.d("Scheduling setting background sync")

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val scheduledJobs = jobScheduler.allPendingJobs ?: listOf()
            // Makes schedule idempotent: an already pending job is left untouched.
            if (scheduledJobs.filter { it.id == JOB_ID }.isNotEmpty()) {
                Timber.d("Settings background sync already scheduled")
                return
            }

            val jobInfo = JobInfo.Builder(JOB_ID, ComponentName(context, SettingsSyncScheduler::class.java))
                    .setPersisted(true)
                    .setRequiresDeviceIdle(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL)
                    .build()
            jobScheduler.schedule(jobInfo)
        }
    }
}
