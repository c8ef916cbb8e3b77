/*
 * Property delegate that keeps a nullable Date in SharedPreferences as epoch milliseconds, keyed
 * by the property name. Null is written as -1, and getValue returns null for a missing key or for
 * any stored negative value.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences

import java.util.Date

import kotlin.reflect.KProperty

class DatePreference(private val sharedPreferences: SharedPreferences) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Date? {
        val date = sharedPreferences.getLong(property.name, -1)
        return if (date > -1) Date(date) else null
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Date?) {
        sharedPreferences.edit().putLong(property.name, value?.time ?: -1).apply()
    }

}
