/*
 * A settings row that pairs a text label with a checkbox and reports every change of the checked
 * state to the onChange callback. The row inflates its own layout and paints its own background. A
 * click anywhere on the row toggles the box. That toggle goes through the same listener as a
 * direct tap on the checkbox.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SettingFlag(context: Context, text: String, initialValue: Boolean = false, onChange: (Boolean) -> Unit) : FrameLayout(context) {
    private val label: TextView
    private val checkbox: CheckBox

    var isChecked: Boolean
        get() = checkbox.isChecked
        set(value) {
            checkbox.isChecked = value
        }

    /**
     * Resolves a string resource id to text and delegates to the primary constructor, so both
     * forms behave the same.
     */
    constructor(context: Context, text: Int, initialValue: Boolean = false, onChange: (Boolean) -> Unit) : this(context, context.getString(text), initialValue, onChange)

    init {
        elevation = dpToPixel(context, 2)
        setBackgroundColor(getStyledColor(context, R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_flag, this)

        label = findViewById(R.id.label)
        checkbox = findViewById(R.id.checkbox)

        // drop the id the checkbox got from the layout
        checkbox.id = View.NO_ID

        label.text = text
        checkbox.isChecked = initialValue
        // The listener is attached only after the initial value is set, so building the row never
        // calls onChange; later writes to isChecked that change the state do call it.
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            onChange(isChecked)
        }
        // Toggling the checkbox here fires the listener above, so a click on the row reaches
        // onChange exactly like a tap on the box.
        setOnClickListener { checkbox.isChecked = !checkbox.isChecked }
    }
}
