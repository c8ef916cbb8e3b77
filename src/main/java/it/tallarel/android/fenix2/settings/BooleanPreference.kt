/*
 * Property delegate that stores a Boolean in SharedPreferences under the delegated property's
 * name, returning defaultValue when the key is absent. Writes use apply, so they are saved
 * asynchronously.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences

import kotlin.reflect.KProperty

class BooleanPreference(private val sharedPreferences: SharedPreferences, private val defaultValue: Boolean = false) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
        return sharedPreferences.getBoolean(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        sharedPreferences.edit().putBoolean(property.name, value).apply()
    }

}
