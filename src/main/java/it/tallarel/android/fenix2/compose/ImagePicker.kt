/*
 * Turns a camera shot, a gallery pick or a GIF search result into a new file under the external
 * cache's compose_cache directory, then hands it to onImageReady, or calls onImageError if loading
 * fails. The host activity calls one of the launch methods and must forward its activity results
 * to onResult. onResult sends the camera and gallery cases to process, which decodes with Glide,
 * fits the bitmap to MAX_SIZE and re-encodes it as JPEG. The GIF case goes to processGif, which
 * copies the downloaded bytes unchanged. The host should store saveState's bundle and pass it to
 * restoreState after recreation, which restarts a load that had not finished.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.BaseTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import java.io.File
import java.util.Date
import timber.log.Timber

class ImagePicker(private val context: Activity, private val onImageReady: (File) -> Unit,
                  private val onImageError: () -> Unit = {}) {

    companion object {
        /**
         * Request codes matched in onResult; a RESULT_OK result with any other code falls through
         * the when and does nothing.
         */
        private val TAKE_PHOTO = 0
        private val PICK_IMAGE = 1
        private val PICK_GIF = 2

        /**
         * Width and height of the bitmap target; with fitCenter the aspect ratio is kept, so a
         * 4000x3000 photo comes out at 1400x1050.
         */
        private val MAX_SIZE = 1400
    }

    // Camera output file, set by launchCamera or restoreState; onResult dereferences it for
    // TAKE_PHOTO, so a camera result needs one of those to have run first.
    private var tmpAttachment: File? = null
    // True from the start of process or processGif until its success or failure callback has run.
    private var attachmentPending = false
    // The pending load's source and kind, so restoreState restarts that very load.
    private var pendingSource: Uri? = null
    private var pendingGif = false

    fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // FileProvider.getUriForFile throws if this authority or the compose_cache path is not
        // covered by the app's provider configuration.
        tmpAttachment = getDestinationFile()
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context,
                        "it.tallarel.android.fenix2.preview.fileprovider", tmpAttachment!!))
        context.startActivityForResult(takePictureIntent, TAKE_PHOTO)
    }

    fun launchGallery() {
        val pickImageIntent = Intent(Intent.ACTION_PICK)
        pickImageIntent.type = "image/*"
        context.startActivityForResult(pickImageIntent, PICK_IMAGE)
    }

    fun chooseGif() {
        val i = Intent(context, GifSearchActivity::class.java)
        context.startActivityForResult(i, PICK_GIF)
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK result, including a cancel, drops the camera file reference.
        if (resultCode != Activity.RESULT_OK) {
            tmpAttachment = null
            return
        }

        when (requestCode) {
            TAKE_PHOTO -> {
                // Passing true deletes the camera file once it has been re-encoded or has failed
                // to load.
                val uri = Uri.fromFile(tmpAttachment!!)
                process(uri, true)
            }
            PICK_IMAGE -> {
                if (data == null) return
                val uri = data.data
                process(uri)
            }
            PICK_GIF -> {
                if (data == null) return
                val uri = data.data
                processGif(uri)
            }
        }
    }

    // State is recorded before the Glide request starts, so a saveState during the load can
    // restart it; deleteOriginal removes the file at src.path, which only applies to file: URIs.
    fun process(src: Uri, deleteOriginal: Boolean = false) {
        attachmentPending = true
        pendingSource = src
        pendingGif = false
        Glide.with(context)
                .load(src)
                .asBitmap()
                .fitCenter()
        .into(object : SimpleTarget<Bitmap>(MAX_SIZE, MAX_SIZE) {
            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                Timber.e(e, "Cannot process attachment " + src.toString())
                if (deleteOriginal)
                    File(src.path).delete()
                attachmentPending = false
                onImageError()
            }

            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                // A separate timestamped file is written, so the source can be deleted afterwards
                // without touching the result.
                val attachment = getDestinationFile()
                attachment.outputStream().use {
                    resource?.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    Timber.d("Attachment ready " + attachment)
                    onImageReady(attachment)
                }
                // The flag is cleared only after onImageReady has run.
                attachmentPending = false
                if (deleteOriginal)
                    File(src.path).delete()
            }
        })

    }

    private fun processGif(src: Uri) {
        attachmentPending = true
        pendingSource = src
        pendingGif = true
        // downloadOnly fetches the raw bytes without decoding, so the GIF keeps its frames.
        Glide.with(context)
                .load(src)
                .downloadOnly(object : BaseTarget<File>() {
                    override fun getSize(cb: SizeReadyCallback?) {
                        // BaseTarget leaves sizing to the subclass; SIZE_ORIGINAL asks Glide not
                        // to resize.
                        cb?.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    }

                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        Timber.e(e, "Cannot process gif " + src.toString())
                        attachmentPending = false
                        onImageError()
                    }

                    override fun onResourceReady(resource: File?, glideAnimation: GlideAnimation<in File>?) {
                        val attachment = getDestinationFile("gif")
                        // The Glide cache file is copied rather than moved, so it stays in Glide's
                        // cache.
                        resource?.copyTo(attachment)
                        onImageReady(attachment)
                        attachmentPending = false
                    }
                })
    }

    private fun getDestinationFile(extension: String = "jpg"): File {
        val timeStamp = Date().time
        val dir = File(context.externalCacheDir, "compose_cache").apply { mkdirs() }
        // Names look like IMG_<millis>.jpg; two calls in the same millisecond give the same name.
        return File(dir, "IMG_$timeStamp.$extension")
    }

    // The keys must match the ones read in restoreState.
    fun saveState(): Bundle {
        return Bundle().apply {
            putString("tmpAttachment", tmpAttachment?.absolutePath)
            putBoolean("attachmentPending", attachmentPending)
            putParcelable("pendingSource", pendingSource)
            putBoolean("pendingGif", pendingGif)
        }
    }

    // A pending load is restarted from its own source, a camera, gallery or GIF pick alike; only
    // the camera file is deleted once processed.
    fun restoreState(bundle: Bundle?) {
        bundle?.getString("tmpAttachment")?.let { tmpAttachment = File(it) }
        // A null bundle leaves tmpAttachment as it was and clears the flag. If the flag is saved
        // but there is no source, nothing restarts and the flag stays true.
        attachmentPending = bundle?.getBoolean("attachmentPending") ?: false
        val source = bundle?.getParcelable<Uri>("pendingSource")
        if (attachmentPending && source != null) {
            if (bundle?.getBoolean("pendingGif") == true) processGif(source) else process(source, source.path == tmpAttachment?.path)
        }
    }

}
