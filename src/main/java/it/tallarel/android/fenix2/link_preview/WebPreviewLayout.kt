/*
 * Link preview card that shows a title, an excerpt with the domain, and an image or a tinted
 * placeholder. WebPreviewManager calls clear() when a download starts and bindTo() when it
 * finishes. bindTo hides the whole card unless the preview has a title.
 */
package it.tallarel.android.fenix2.link_preview

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

class WebPreviewLayout @JvmOverloads constructor(context: Context,
                                attrs: AttributeSet? = null,
                                defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    /**
     * mutate() gives this view its own drawable state, so the accent tint does not carry over to
     * other uses of ic_link.
     */
    private val placeholder = context.getDrawable(R.drawable.ic_link).mutate().apply {
        setColorFilter(context.getStyledColor(R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Text sizes come from app settings, so they are applied only at runtime and not in the
        // layout editor preview.
        if (!isInEditMode) {
            val fontSize = FenixApp.settings.fontSize
            findViewById<TextView>(R.id.title).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.webPreviewTitle())
            findViewById<TextView>(R.id.excerpt).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.webPreviewExcerpt())
        }
    }

    fun bindTo(preview: WebPreview?) {
        if (preview == null) {
            gone()
        } else {
            preview.apply {
                // A preview with a null title hides the card, even if it has an image or excerpt.
                // This is the case for url-only previews cached after a parse error.
                if (title == null) {
                    gone()
                } else {
                    visible()
                    findViewById<TextView>(R.id.title).text = title
                    // For example, excerpt "Read more" and domain "site.com" become "Read more -
                    // site.com". A blank or null excerpt shows only the domain.
                    findViewById<TextView>(R.id.excerpt).text = if (excerpt.isNullOrBlank()) domain else "$excerpt - $domain"

                    if (image == null) {
                        // Cancels a load still pending from the link this view showed before.
                        Glide.clear(findViewById<ImageView>(R.id.image))
                        findViewById<ImageView>(R.id.image).setImageDrawable(placeholder)
                    } else {
                        // CenterCrop runs first to fit the image to the view, then the corner
                        // rounding is applied to that result.
                        Glide.with(context)
                                .load(image)
                                .transform(CenterCrop(context), WebPreviewImageTransformation(context))
                                .into(findViewById<ImageView>(R.id.image))
                    }
                }
            }
        }
    }

    /**
     * Resets the card to an empty state with the placeholder image while a new preview loads.
     */
    fun clear() {
        findViewById<ImageView>(R.id.image).setImageDrawable(placeholder)
        findViewById<TextView>(R.id.title).text = null
        findViewById<TextView>(R.id.excerpt).text = null
    }
}
