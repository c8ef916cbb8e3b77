/*
 * Shows a plain-text debug summary with row counts from the app database tables, every pending
 * background job with its interval and maximum execution delay, and the last sync and trim times
 * from FenixApp.syncStatus. All values are read once in onCreate, so the text does not refresh
 * while the screen stays open.
 */
package it.tallarel.android.fenix2.settings

import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R

class StatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Job times are integer-divided twice, so 900000 ms shows as 15min and anything under a
        // minute shows as 0min. A null timestamp prints as never.
        findViewById<TextView>(R.id.stats).text = """
# tweets = ${FenixApp.database.tweetStore.totalCount()}
# quoted tweets = ${FenixApp.database.tweetStore.quotedTotalCount()}
# activity = ${FenixApp.database.activities.totalCount()}
# mentions = ${FenixApp.database.mentions.totalCount()}
# users = ${FenixApp.database.userStore.totalCount()}
# friends = ${FenixApp.database.userStore.friendsTotalCount()}
# web previews = ${FenixApp.database.webPreviews.totalCount()}

${jobScheduler.allPendingJobs.map {"job ${it.id} ${it.intervalMillis/1000/60}min ${it.maxExecutionDelayMillis/1000/60}min" }.joinToString(separator = "\n\n")}

Last account sync = ${FenixApp.syncStatus.lastBackgroundSync ?: "never"}
Last settings sync = ${FenixApp.syncStatus.lastBackgroundSettingsSync ?: "never"}
Last trim = ${FenixApp.syncStatus.lastTrim ?: "never"}

        """
    }
}
