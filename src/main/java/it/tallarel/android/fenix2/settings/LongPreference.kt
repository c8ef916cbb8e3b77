/*
 * A property delegate that stores a Long in SharedPreferences under the delegated property's name.
 * A missing key reads as defaultValue, which is -1L unless given, and writes use apply(), which
 * commits asynchronously.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class LongPreference(
        private val sharedPreferences: SharedPreferences,
        private val defaultValue: Long = -1L
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
        return sharedPreferences.getLong(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        sharedPreferences.edit().putLong(property.name, value).apply()
    }
}
