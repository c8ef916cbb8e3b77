@file:JvmName("SettingsActivityKt")

package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel

/**
 * height is in dp. The default gives a blank full-width 48dp spacer sized for a LinearLayout
 * parent.
 */
fun Activity.separator(height: Int = 48): View{
    val view = View(this)
    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixel(this, height).toInt())
    view.elevation = 0f
    return view
}

fun Activity.divider(parent: ViewGroup): View{
    // parent only supplies layout params. The view is not attached, so the caller must add it.
    val view = layoutInflater.inflate(R.layout.view_setting_divider, parent, false)
    return view
}

@JvmName("separatorWith") fun separator(activity: Activity, height: Int = 48) = activity.separator(height)

@JvmName("dividerWith") fun divider(activity: Activity, parent: ViewGroup) = activity.divider(parent)
