/*
 * Background sync driven by AlarmManager. scheduleSync registers an inexact repeating alarm that
 * starts this IntentService, whose worker thread syncs accounts and favorites and then records the
 * time. Each call replaces any earlier alarm, and a non-positive interval leaves none.
 */
package it.tallarel.android.fenix2.sync

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import timber.log.Timber
import java.util.Date

class SyncScheduler : IntentService("SyncScheduler") {

    override fun onHandleIntent(intent: Intent?) {
        Timber.d("SYNCSCHEDULER ON START JOB")
        AccountsSync().sync()
        FavoriteSync().sync()
        FenixApp.syncStatus.lastBackgroundSync = Date()
        Timber.d("SYNCSCHEDULER SYNC COMPLETED")
    }

    companion object {
        private const val MINUTE_IN_MILLISEC = 1000L * 60L

        fun scheduleSync(context: Context) {
            Timber.d("Scheduling background sync")
            //clear eventually existing scheduled jobs
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Removes a pending JobScheduler job with id 999, if there is one; this id is distinct
            // from the settings job's 777.
            jobScheduler.cancel(999)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // refreshInterval is in minutes: 15 becomes 900,000 ms.
            val interval = FenixApp.settings.refreshInterval * MINUTE_IN_MILLISEC
            val serviceIntent = Intent(context.applicationContext, SyncScheduler::class.java)
            // The same intent and request code yield a PendingIntent that matches the earlier
            // alarm's, so cancel removes that alarm.
            val pendingIntent = PendingIntent.getService(context.applicationContext, 0, serviceIntent, 0)
            alarmManager.cancel(pendingIntent)
            Timber.d("Background sync interval $interval")
            if (interval <= 0) {
                Timber.d("Background sync disabled by user, cancel pending jobs")
            } else {
                // The first run comes one interval from now; RTC does not wake a sleeping device.
                alarmManager.setInexactRepeating(AlarmManager.RTC,
                        System.currentTimeMillis() + interval,
                        interval,
                        pendingIntent)
                Timber.d("Scheduled background sync")
            }
        }
    }
}
