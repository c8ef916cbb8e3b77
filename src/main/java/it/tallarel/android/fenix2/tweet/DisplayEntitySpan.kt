/*
 * Span that paints its text in the accent colour and passes its display entity to the callback
 * when the text is tapped.
 */
package it.tallarel.android.fenix2.tweet

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity

class DisplayEntitySpan(val entity: DisplayEntity, private val colorAccent: Int, private val onClickListener: (entity: DisplayEntity) -> Unit) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = colorAccent
    }

    override fun onClick(widget: View?) {
        onClickListener(entity)
    }
}
