/*
 * Property delegate that stores a String in SharedPreferences under the delegated property's name.
 * Reads return defaultValue when the key is absent, and writes are saved asynchronously through
 * apply.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences

import kotlin.reflect.KProperty

class StringPreference(
    private val sharedPreferences: SharedPreferences,
    private val defaultValue: String
) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return sharedPreferences.getString(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        sharedPreferences.edit().putString(property.name, value).apply()
    }

}
