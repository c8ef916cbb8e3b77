/*
 * Builds a clickable settings row from the flag-setting layout with its checkbox hidden. The row
 * shows a label from a string resource and an optional summary line. A click anywhere on the row
 * calls onClick, and summary can be called later to change or hide the second line.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SubSetting(
    context: Context,
    text: Int,
    summary: String? = null,
    onClick: () -> Unit
) : FrameLayout(context) {
    private val label: TextView
    private val summaryView: TextView
    private val checkbox: CheckBox

    init {
        elevation = context.dpToPixel(2).toFloat()
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))
        LayoutInflater.from(context).inflate(R.layout.view_setting_flag, this)

        label = findViewById(R.id.label)
        summaryView = findViewById(R.id.summary)
        checkbox = findViewById(R.id.checkbox)

        label.setText(text)
        checkbox.gone()
        summary(summary)
        setOnClickListener {
            onClick()
        }
    }

    /**
     * A null summary hides the view rather than emptying it, so the label stands alone. Any
     * non-null string sets the text and makes the view visible again.
     */
    fun summary(summary: String?) {
        if (summary != null) {
            summaryView.text = summary
            summaryView.visible()
        } else {
            summaryView.gone()
        }
    }

}
