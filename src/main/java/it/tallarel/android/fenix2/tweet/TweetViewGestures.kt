/*
 * Turns touches on a tweet view into configured actions. Each touch event goes to a gesture
 * detector, whose single-tap, double-tap and long-press callbacks pass the matching action from
 * settings to `onAction`. The three actions are read once at construction, so later settings
 * changes don't reach an existing instance.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.support.annotation.StringRes
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.MotionEvent

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown

class TweetViewGestures(view: TweetView, private val onAction: (TweetViewGestures.Action) -> Unit) : GestureDetector.SimpleOnGestureListener() {

    private val detector = GestureDetectorCompat(view.context, this)
    private val singleTapAction = FenixApp.settings.singleTapGesture
    private val doubleTapAction = FenixApp.settings.doubleTapGesture
    private val longPressAction = FenixApp.settings.longPressGesture

    init {
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
        }
    }

    /**
     * Fires only after the double-tap timeout passes with no second tap, so one gesture never
     * triggers both tap actions.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        onAction(singleTapAction)
        return true
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        onAction(doubleTapAction)
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
        onAction(longPressAction)
    }

    /**
     * Choices offered in the settings drop-down; `label` resolves each entry's string resource.
     */
    enum class Action(@StringRes private val labelId: Int) : SettingDropDown.Value {

        SHOW_DETAILS(R.string.show_tweet_details),
        SHOW_QUICK_ACTIONS(R.string.show_quick_actions),
        REPLY(R.string.reply),
        QUOTE(R.string.quote),
        RETWEET(R.string.retweet),
        LIKE(R.string.like);

        override fun label(context: Context): String {
            return context.getString(labelId)
        }
    }
}
