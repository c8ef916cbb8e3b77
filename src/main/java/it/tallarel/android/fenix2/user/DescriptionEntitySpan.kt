/*
 * A clickable text span that colours a parsed text entity and hands that entity to a callback when
 * tapped.
 */
package it.tallarel.android.fenix2.user

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.twitter.Extractor

internal class DescriptionEntitySpan(val entity: Extractor.Entity, private val textColor: Int, private val onClickListener: (Extractor.Entity) -> Unit) : ClickableSpan() {

	override fun updateDrawState(ds: TextPaint?) {
		// Only the colour is set, because super is not called.
		ds?.color = textColor
	}

	override fun onClick(widget: View?) {
		onClickListener(entity)
	}
}
