/*
 * Turns a SlidingPaneLayout into swipe-to-close: sliding fades a background view, and opening the
 * pane fully finishes the host activity. attach adds at most one helper per activity, found by
 * tag.
 */
package it.tallarel.android.utils.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SlidingPaneLayout
import android.support.v7.app.AppCompatActivity
import android.view.View

import it.tallarel.android.utils.R

class SwipeToCloseHelper : Fragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val background: View? = activity.findViewById(R.id.swipe_to_close_background)
        // The activity layout must contain a SlidingPaneLayout with this id; the background view
        // is optional.
        val slidingLayout: SlidingPaneLayout = activity.findViewById(R.id.swipe_to_close_container)
        // A fade color of 0 is fully transparent, so the content under the pane is not dimmed
        // while sliding.
        slidingLayout.sliderFadeColor = 0
        slidingLayout.setPanelSlideListener(object : SlidingPaneLayout.SimplePanelSlideListener() {

            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                background?.let {
                    // An offset of 0 gives alpha 1, an offset of 0.5 gives 0.5, and a fully open
                    // pane gives 0.
                    it.alpha = 1 - slideOffset
                }
            }

            override fun onPanelOpened(view: View?) {
                activity?.let {
                    it.finish()
                    // Passing 0 for both animations closes the activity without a transition.
                    it.overridePendingTransition(0, 0)
                }
            }

        })

    }

    companion object {

        private val TAG = SwipeToCloseHelper::class.java.canonicalName

        fun attach(activity: AppCompatActivity) {
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
            // Only add a new helper when none is attached yet
            (fragment as? SwipeToCloseHelper)?.let {} ?: SwipeToCloseHelper().let {
                activity.supportFragmentManager.beginTransaction()
                        .add(it, TAG)
                        .commit()
            }
        }

    }
}
