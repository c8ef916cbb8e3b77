/*
 * A clickable settings row that shows the main-color label on a raised, themed background and
 * forwards each tap to onClick.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class MainColorSetting(context: Context, onClick: () -> Unit) : FrameLayout(context) {

    private val label: TextView
    init {
        elevation = dpToPixel(context, 2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))
        // Passing this as the root attaches the layout directly inside the FrameLayout and returns
        // this, so findViewById searches the inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_setting_main_color, this)
        label = view.findViewById(R.id.label)
        label.setText(R.string.main_color)
        setOnClickListener { onClick() }
    }
}
