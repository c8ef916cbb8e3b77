/*
 * A settings row that picks one entry from a fixed list of (value, caption) pairs with a SeekBar.
 * Each notch of the bar is an index into the list. The caption follows the bar while it is being
 * dragged. onChange receives the chosen value only when the drag ends. setEnabled passes the
 * enabled state on to the child views.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SettingValues<T>(context: Context, label: Int, values: List<Pair<T, String>>, initialValue: T, onChange: (T) -> Unit) : FrameLayout(context) {
    private val label: TextView
    private val currentValue: TextView
    private val selector: SeekBar

    init {
        elevation = dpToPixel(context, 2)
        setBackgroundColor(getStyledColor(context, R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_values, this)

        this.label = findViewById(R.id.label)
        this.label.setText(label)
        currentValue = findViewById(R.id.currentValue)
        selector = findViewById(R.id.values)
        // With max = size - 1 every progress from 0 to max is a valid list index; for three
        // entries the bar has positions 0, 1 and 2.
        selector.max = values.size - 1

        // indexOfFirst gives -1 when initialValue is absent. SeekBar clamps that to 0, so the next
        // line then shows the first caption.
        selector.progress = values.indexOfFirst { it.first == initialValue }
        currentValue.text = values[selector.progress].second
        selector.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only the caption is updated while the bar moves, so a drag over several notches does
            // not call onChange at each one.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                currentValue.text = values[progress].second
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The value is reported once, at the notch where the user lets go.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onChange(values[seekBar.progress].first)
            }

        })
    }

    /**
     * FrameLayout does not pass its enabled state down, so each child is set here to make the
     * whole row look and act disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
        currentValue.isEnabled = enabled
        selector.isEnabled = enabled
    }
}
