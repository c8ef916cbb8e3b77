// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry serves. It is a stand-in:
// an ImageView that shows its image as ImageView does (no zoom) and hands taps and flings to the
// listeners the app sets.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView

fun interface OnPhotoTapListener {
    /** x and y are the tap's place in the image, from 0 to 1. */
    fun onPhotoTap(view: ImageView?, x: Float, y: Float)
}

fun interface OnOutsidePhotoTapListener {
    fun onOutsidePhotoTap(imageView: ImageView?)
}

fun interface OnSingleFlingListener {
    fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean
}

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ImageView(context, attrs, defStyle) {

    private var photoTapListener: OnPhotoTapListener? = null
    private var outsidePhotoTapListener: OnOutsidePhotoTapListener? = null
    private var singleFlingListener: OnSingleFlingListener? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val image = drawable?.let { RectF(0f, 0f, it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat()) }
            if (image != null) {
                imageMatrix.mapRect(image)
                image.offset(paddingLeft.toFloat(), paddingTop.toFloat())
            }
            if (image != null && image.contains(e.x, e.y)) {
                photoTapListener?.onPhotoTap(this@PhotoView, (e.x - image.left) / image.width(), (e.y - image.top) / image.height())
            } else {
                outsidePhotoTapListener?.onOutsidePhotoTap(this@PhotoView)
            }
            return true
        }

        // Every fling reaches the listener here. PhotoView forwards one only while the image is at
        // its minimum scale, which this stub, having no scale, never leaves.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            singleFlingListener?.onFling(e1, e2, velocityX, velocityY) ?: false
    })

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        photoTapListener = listener
    }

    fun setOnOutsidePhotoTapListener(listener: OnOutsidePhotoTapListener) {
        outsidePhotoTapListener = listener
    }

    fun setOnSingleFlingListener(listener: OnSingleFlingListener) {
        singleFlingListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)
}
