/*
 * Builds the app-wide singletons once at process start, and runs the streaming service only while
 * at least one counted activity is visible. onCreate assigns the companion's lateinit fields in
 * dependency order, then registers lifecycle callbacks that share one counter. Each start
 * increments it and the first start launches StreamService. Each stop decrements it, and the last
 * stop schedules a stop two seconds later that is skipped if an activity has started again by
 * then.
 */
package it.tallarel.android.fenix2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.bundled.BundledEmojiCompatConfig
import android.support.v7.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import it.tallarel.android.fenix2.api.ApiModule
import it.tallarel.android.fenix2.appwidget.ColumnWidgetConfigActivity
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus
import it.tallarel.android.fenix2.streaming.StreamService
import it.tallarel.android.utils.extension.isOnWifi
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber

class FenixApp : Application() {

    /**
     * Activities in this list are left out of the count, so they never start the stream or keep it
     * running.
     */
    val ignoreActivities: List<Class<out Activity>> = listOf(WelcomeActivity::class.java, LoginActivity::class.java, ColumnWidgetConfigActivity::class.java)

    /**
     * Counts started activities that are not ignored; only the changes from zero to one and from
     * one to zero act on the service.
     */
    val foregroundCount = AtomicInteger(0)

    /**
     * With no Looper argument, the Handler binds to the thread that builds the Application, so the
     * delayed stop runs there.
     */
    val handler = Handler()

    /**
     * Other code reads these as global singletons, and they are only assigned once onCreate has
     * run.
     */
    companion object {
        lateinit var database: DatabaseModule
        lateinit var settings: Settings
        lateinit var api: ApiModule
        lateinit var syncStatus: SyncStatus
        lateinit var notifications: Notifications
    }

    override fun onCreate() {
        super.onCreate()

        // Init emoji support
        val config = BundledEmojiCompatConfig(this).setReplaceAll(true)
        EmojiCompat.init(config)

        // Init Fabric
        Fabric.with(this, Crashlytics())

        // Services initialization
        database = DatabaseModule(this)
        // Each module takes the ones built before it, with Notifications needing all three, so
        // this order cannot be changed.
        settings = Settings(this, database)
        api = ApiModule(this, settings)
        syncStatus = SyncStatus(this)
        notifications = Notifications(this, database, settings, syncStatus)

        // Start streaming in foreground only
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) { }

            override fun onActivityResumed(activity: Activity?) { }

            override fun onActivityPaused(activity: Activity?) { }

            override fun onActivityDestroyed(activity: Activity?) { }

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) { }

            override fun onActivityStarted(activity: Activity?) {
                if (activity != null && !ignoreActivities.contains(activity.javaClass)) {
                    Timber.d("${activity.javaClass.simpleName} STARTED")
                    // andIncrement returns the old value, so only the first visible activity (0
                    // becomes 1) triggers a start.
                    if (foregroundCount.andIncrement == 0) {
                        // The count is still incremented when streaming is skipped, so the
                        // matching stop stays balanced and the next 0-to-1 change checks the
                        // network again.
                        if (settings.streamWifiOnly && !isOnWifi()) {
                            Timber.d("SKIP STREAMING ON CELLULAR NETWORK")
                        } else {
                            Timber.d("STARTING STREAM SERVICE")
                            startService(Intent(this@FenixApp, StreamService::class.java))
                        }
                    }
                }
            }

            override fun onActivityStopped(activity: Activity?) {
                if (activity != null && !ignoreActivities.contains(activity.javaClass)) {
                    Timber.d("${activity.javaClass.simpleName} STOPPED")
                    // When switching from A to B, B starts first (count 2) and then A stops (count
                    // 1), so no stop is scheduled.
                    if (foregroundCount.decrementAndGet() == 0) {
                        Timber.d("PREPARING TO STOP STREAM SERVICE")
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                // The count is read again at run time, so a restart within the
                                // 2000 ms delay, such as after a rotation, leaves the service
                                // running.
                                if (foregroundCount.get() == 0) {
                                    Timber.d("STOPPING STREAM SERVICE")
                                    stopService(Intent(this@FenixApp, StreamService::class.java))
                                } else {
                                    Timber.d("STREAM SERVICE HAS BEEN RESTARTED, ABORT STOP")
                                }
                            }
                        }, 2000)
                    }
                }
            }
        })
    }
}
