/*
 * Shows the user who retweeted a tweet, with their name and avatar, and sizes the name text from
 * the font size setting in the app's settings.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.widget.LinearLayout
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.ui.widget.AvatarView

class RetweeterView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The layout editor skips the settings lookup, so previews still render.
        if (isInEditMode) return

        val fontSize = FenixApp.settings.fontSize
        findViewById<TextView>(R.id.retweeterName)?.setTextSize(COMPLEX_UNIT_SP, fontSize.tweetText())
    }

    /**
     * A null retweeter clears the name text and leaves the avatar as it was.
     */
    fun bindTo(retweeter: User?) {
        findViewById<TextView>(R.id.retweeterName).text = retweeter?.name
        retweeter?.showProfileImage(context, findViewById<AvatarView>(R.id.retweeterProfileImage))
    }

}
