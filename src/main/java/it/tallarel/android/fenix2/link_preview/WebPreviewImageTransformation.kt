/*
 * Glide bitmap transformation that turns a link preview image into one with rounded left corners
 * and square right corners. It paints the source through a shader into a rounded rectangle the
 * size of the output, then paints over the right side with a plain rectangle. The two draws must
 * run in this order, because the second one is what squares off the right corners.
 */
package it.tallarel.android.fenix2.link_preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import it.tallarel.android.utils.extension.dpToPixel

class WebPreviewImageTransformation(context: Context): BitmapTransformation(context) {

    /**
     * Corner radius in pixels, converted from 4dp once per instance.
     */
    private val radius = context.dpToPixel(4)

    /**
     * Glide uses this id as part of the cache key for transformed results, so it must change
     * whenever the drawing changes.
     */
    override fun getId(): String {
        return "it.tallarel.android.fenix2.WebPreviewImageTransformation"
    }

    override fun transform(pool: BitmapPool, source: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The shader samples the source at the same pixel coordinates without scaling it, so the
        // source must already match outWidth × outHeight; WebPreviewLayout runs CenterCrop first
        // for this reason.
        val bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888) ?: Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(0.0f, 0.0f, outWidth.toFloat(), outHeight.toFloat()), radius, radius, paint)

        // Fill right side corners with a rect
        canvas.drawRect(RectF(radius, 0.0f, outWidth.toFloat(), outHeight.toFloat()), paint)

        return bitmap
    }
}
