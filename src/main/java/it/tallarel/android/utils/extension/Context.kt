/*
 * Context extensions for toasts, dp conversion, connectivity checks and themed color lookup, plus
 * top-level wrappers with their own JvmName names that forward to them for Java callers.
 */
package it.tallarel.android.utils.extension

import android.content.Context
import android.net.ConnectivityManager
import android.support.annotation.AttrRes
import android.support.annotation.ColorInt
import android.util.TypedValue
import android.widget.Toast

fun Context.shortToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
fun Context.shortToast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
fun Context.longToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
/**
 * Scales by the display density, so 16 dp on a 2.0-density screen gives 32.0 pixels, returned as a
 * Float.
 */
fun Context.dpToPixel(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)

fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    // False when there is no active network; a network that is still connecting counts as
    // available.
    return netInfo != null && netInfo.isConnectedOrConnecting
}

fun Context.isOnWifi(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    return netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting
}

@ColorInt
fun Context.getStyledColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    // Resolves the single requested attribute, so its value sits at index 0 of the returned array.
    val a = obtainStyledAttributes(typedValue.data, intArrayOf(attr))
    val color = a?.getColor(0, 0)
    a?.recycle()
    // Returns 0 when the attribute yields no color or no array came back.
    return color ?: 0
}
@JvmName("dpToPixelWith") fun dpToPixel(context: Context, dp: Int) = context.dpToPixel(dp)
@JvmName("getStyledColorWith") fun getStyledColor(context: Context, @AttrRes attr: Int) = context.getStyledColor(attr)
@JvmName("shortToastWith") fun shortToast(context: Context, message: String) = context.shortToast(message)
@JvmName("shortToastWith") fun shortToast(context: Context, message: Int) = context.shortToast(message)
@JvmName("longToastWith") fun longToast(context: Context, message: String) = context.longToast(message)
