/*
 * A settings row that shows a time of day and edits it through a TimePickerDialog. currentValue
 * holds the selected time. A click on the row opens the picker, seeded from currentValue. The
 * picker then calls back onTimeSet, which stores the new time, passes it to onChange and redraws
 * the text. The activity is kept because the dialog needs its fragmentManager.
 */
package it.tallarel.android.fenix2.settings

import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

import java.util.Calendar
import java.util.Date

class SettingTime(private val activity: AppCompatActivity, text: String, initialValue: Date, private val onChange: (Date) -> Unit) : FrameLayout(activity), TimePickerDialog.OnTimeSetListener {
    private var currentValue: Date = initialValue

    /**
     * Uses the device's locale and 12/24-hour preference, so the shown text matches the system
     * clock format.
     */
    private val dateFormat = android.text.format.DateFormat.getTimeFormat(activity)

    private val label: TextView
    private val currentValueView: TextView

    init {
        elevation = dpToPixel(context, 2)
        setBackgroundColor(getStyledColor(context, R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_time, this)

        label = findViewById(R.id.label)
        currentValueView = findViewById(R.id.currentValue)

        label.text = text
        currentValueView.text = dateFormat.format(initialValue)

        // The picker is seeded from currentValue rather than initialValue, so it reopens at the
        // last chosen time.
        setOnClickListener {
            val is24HourMode = android.text.format.DateFormat.is24HourFormat(activity)
            val c = Calendar.getInstance()
            c.time = currentValue
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)

            val dialog = TimePickerDialog.newInstance(this, hour, minute, is24HourMode)
            dialog.enableSeconds(false)
            // The arguments are hour and minute steps: hours move by 1 and minutes by 5, so 0, 5,
            // 10 and so on up to 55.
            dialog.setTimeInterval(1, 5)
            dialog.show(activity.fragmentManager, null)
        }
    }

    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        // A fresh Calendar carries today's date, so only the hour and minute of the result come
        // from the picker; seconds are forced to 0 because seconds are turned off in the dialog.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hourOfDay)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)
        currentValue = c.time
        onChange(currentValue)
        currentValueView.text = dateFormat.format(currentValue)
    }
}
