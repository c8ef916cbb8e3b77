/*
 * A property delegate that stores an Int in SharedPreferences under the delegated property's name.
 * A missing key reads as defaultValue, which is -1 unless given, and writes use apply(), which
 * commits asynchronously.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class IntPreference(
        private val sharedPreferences: SharedPreferences,
        private val defaultValue: Int = -1
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
        return sharedPreferences.getInt(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        sharedPreferences.edit().putInt(property.name, value).apply()
    }
}
