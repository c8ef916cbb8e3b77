/*
 * Saves a media entity or a single video variant to the public Downloads folder through
 * DownloadManager, asking for storage write permission first when it is missing. When permission
 * must be asked, the item waits in a pending field until the hosting activity forwards its
 * permission result to onRequestPermissionsResult, which then saves it. Both public save paths end
 * in the private save(Uri).
 */
package it.tallarel.android.fenix2.tweet.entities

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.support.v4.app.ActivityCompat

import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class MediaEntityDownloader(private val activity: Activity) {
    companion object {
        /**
         * Request code that ties the permission request to the result handled below; results with
         * other codes are ignored.
         */
        const val PERMISSIONS_REQUEST_WRITE_STORAGE = 99
    }

    /**
     * At most one entity and one variant wait at a time; a second save before the result arrives
     * replaces the earlier pending one.
     */
    private var pendingEntity: MediaEntity? = null
    private var pendingVariant: MediaEntity.Video.Variant? = null

    fun save(entity: MediaEntity) {
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingEntity = entity
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_WRITE_STORAGE
            )
        } else {
            saveEntity(entity)
        }
    }

    fun save(variant: MediaEntity.Video.Variant) {
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingVariant = variant
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_WRITE_STORAGE)
        } else {
            saveVariant(variant)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                   grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_WRITE_STORAGE -> {
                // Grant results can be empty when the request is interrupted, hence the size
                // check; on denial nothing is saved and the pending values stay set.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingEntity?.let {
                        saveEntity(it)
                        pendingEntity = null
                    }
                    pendingVariant?.let {
                        saveVariant(it)
                        pendingVariant = null
                    }
                }
                return
            }
        }
    }

    private fun saveVariant(variant: MediaEntity.Video.Variant) {
        val uri = Uri.parse(variant.url)
        save(uri)
    }

    private fun saveEntity(entity: MediaEntity) {
        val uri = Uri.parse(entity.url)
        save(uri)
    }

    private fun save(uri: Uri) {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(uri)
        req.allowScanningByMediaScanner()
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
        // The notification shows while downloading and stays after completion.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        dm.enqueue(req)
    }

}
