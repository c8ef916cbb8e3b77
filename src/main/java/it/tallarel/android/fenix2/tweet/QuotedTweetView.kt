/*
 * Shows a tweet quoted inside another one: its styled text, the author's name and @handle, and
 * either its video or its images. Text sizes are applied once after inflation. The accent colour
 * and emoji style are read once when the view is built, so a settings change only shows on a new
 * view. bindTo hides the whole view when it gets null, so a row without a quote takes no space.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.utils.extension.getStyledColor

class QuotedTweetView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  /**
   * In the layout editor no theme attribute is read, and red is used in its place.
   */
  private val colorAccent = if (isInEditMode) Color.RED else context.getStyledColor(R.attr.colorAccent)
  private val emojiStyle = FenixApp.settings.emojiStyle

  override fun onFinishInflate() {
    super.onFinishInflate()
    updateFontSize()
  }

  private fun updateFontSize() {
    // The app settings are not read in the layout editor, so the XML sizes stay as they are there.
    if (!isInEditMode) {
      val fontSize = FenixApp.settings.fontSize

      findViewById<TextView>(R.id.quotedTweetText).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.quotedText())
      findViewById<TextView>(R.id.quotedTweetUserName).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.quotedUsername())
      findViewById<TextView>(R.id.quotedTweetScreenName).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.quotedScreenName())
    }
  }

  fun bindTo(quotedTweet: Tweet?) {
    if (quotedTweet == null) {
      visibility = View.GONE
    } else {
      visibility = View.VISIBLE
      findViewById<TextView>(R.id.quotedTweetText).text = quotedTweet.buildStyledText(colorAccent, emojiStyle) {}
      findViewById<TextView>(R.id.quotedTweetUserName).text = quotedTweet.user.name
      findViewById<TextView>(R.id.quotedTweetScreenName).text = "@" + quotedTweet.user.screenName
      // VideoLayout sets its own visibility in bindTo. Images are bound only when no video is
      // showing, and otherwise hidden, so the two media areas never show together.
      findViewById<VideoLayout>(R.id.quotedTweetVideo).bindTo(quotedTweet)
      if (findViewById<VideoLayout>(R.id.quotedTweetVideo).isNotVisible()) {
        findViewById<ImageLayout>(R.id.quotedTweetImages).bindTo(quotedTweet)
      } else {
        findViewById<ImageLayout>(R.id.quotedTweetImages).gone()
      }
    }
  }

}
