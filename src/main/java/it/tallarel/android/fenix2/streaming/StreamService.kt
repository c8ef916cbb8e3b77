/*
 * Android service that keeps one AccountStream for each stored account and rebuilds the whole set
 * each time the account store emits a new list. Streams are stopped before being dropped, both on
 * each rebuild and on destroy.
 */
package it.tallarel.android.fenix2.streaming

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.utils.extension.addTo

import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class StreamService : Service() {

    /**
     * Lets clients bound in the same process reach this service object directly.
     */
    inner class LocalBinder : Binder() {
        val service : StreamService get() = this@StreamService
    }

    private val mBinder = LocalBinder()
    private val streams = mutableListOf<AccountStream>()
    private val subscriptions = CompositeSubscription()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY: if the system kills the process, the service is not restarted on its
        // own.
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("STREAM on create")

        // Each emission stops and clears every running stream before starting new ones for the
        // current accounts, so an account removed from the store loses its stream.
        FenixApp.database.accountStore.get().subscribe { accounts ->
            streams.forEach { it.stop() }
            streams.clear()

            streams.addAll(accounts.map { AccountStream(it) })
            streams.forEach { it.start() }
        }.addTo(subscriptions)
    }

    override fun onDestroy() {
        Timber.d("STREAM on destroy")
        // Unsubscribing first keeps a late account emission from starting streams after they are
        // stopped below.
        subscriptions.unsubscribe()
        streams.forEach { it.stop() }
        streams.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        Timber.d("STREAM on bind")
        return mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.d("STREAM on unbind")
        return super.onUnbind(intent)
    }

}
