/*
 * Delegate that keeps a Long per account in SharedPreferences. When the account's key holds
 * nothing, the getter returns defaultValue, which is -1 unless one is given.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class AccountLongPreference(private val sharedPreferences: SharedPreferences, private val defaultValue: Long = -1) : AccountPreference {
    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Long {
        return sharedPreferences.getLong(key(thisRef, property), defaultValue)
    }

    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Long) =
            sharedPreferences.edit().putLong(key(thisRef, property), value).apply()
}
