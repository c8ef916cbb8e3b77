/*
 * Provides a settings row that shows a label and the current value. Tapping it opens a popup menu
 * of all items, anchored at the value text; picking one updates the shown value and reports it
 * through onChange.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.Menu
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SettingDropDown<T : SettingDropDown.Value>(
    context: Context,
    @StringRes
    label: Int,
    items: Array<T>,
    initialValue: T,
    onChange: (T) -> Unit
) : FrameLayout(context) {

    interface Value {
        fun label(context: Context): CharSequence
    }

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))
        LayoutInflater.from(context).inflate(R.layout.view_setting_drop_down, this)

        findViewById<TextView>(R.id.label).setText(label)
        val currentValue = findViewById<TextView>(R.id.currentValue)
        currentValue.text = initialValue.label(context)
        val popUp = PopupMenu(context, currentValue)
        // Each menu item id is its index in items, and the click listener uses that id to map the
        // chosen item back to its value.
        items.forEachIndexed { index, value ->
            popUp.menu.add(Menu.NONE, index, Menu.NONE, value.label(context))
        }
        setOnClickListener {
            popUp.show()
        }
        popUp.setOnMenuItemClickListener {
            val value = items[it.itemId]
            currentValue.text = value.label(context)
            // Called for every pick, including the value already shown.
            onChange(value)
            true
        }
    }
}
