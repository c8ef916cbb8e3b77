/*
 * Draws as a plain ImageView, or clipped to a circle when the rounded setting is on. onSizeChanged
 * rebuilds the circle on every resize, so onDraw always clips to the current size.
 */
package it.tallarel.android.fenix2.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

import it.tallarel.android.fenix2.FenixApp

/**
 * ImageView for profile images. With the rounded avatars setting on, the image is clipped to the
 * circle that fits the view. The setting is read when the view is built; changing it recreates
 * the screens.
 */
class AvatarView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val rounded = FenixApp.settings.useRoundedAvatars
    private val circle = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        circle.reset()
        // The circle is centred, with a radius of half the shorter side. A 100×60 view gets a
        // radius of 30 at (50, 30), so the image is cut off on the long sides.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        if (rounded) {
            // save and restoreToCount keep the clip to this draw only.
            val count = canvas.save()
            canvas.clipPath(circle)
            super.onDraw(canvas)
            canvas.restoreToCount(count)
        } else {
            super.onDraw(canvas)
        }
    }
}
