/*
 * Delegate that keeps a nullable Date per account as epoch milliseconds in SharedPreferences.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import java.util.Date
import kotlin.reflect.KProperty

internal class AccountDatePreference(private val sharedPreferences: SharedPreferences) : AccountPreference {
    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Date? {
        // -1 means no value. Null is stored as -1, and any stored value below 0 reads back as
        // null. A stored 1000 reads back as Date(1000).
        val value = sharedPreferences.getLong(key(thisRef, property), -1)
        return if (value > -1) Date(value) else null
    }

    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Date?) =
            sharedPreferences.edit().putLong(key(thisRef, property), value?.time ?: -1).apply()
}
