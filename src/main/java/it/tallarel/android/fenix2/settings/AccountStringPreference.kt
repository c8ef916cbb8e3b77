/*
 * Delegate that keeps a nullable String per account in SharedPreferences, returning defaultValue
 * (null unless given) when the key is unset.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class AccountStringPreference(private val sharedPreferences: SharedPreferences,
                                       private val defaultValue: String? = null) : AccountPreference {
    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): String? {
        return sharedPreferences.getString(key(thisRef, property), defaultValue)
    }

    /**
     * Putting null removes the key, so the next read returns defaultValue.
     */
    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: String?) =
            sharedPreferences.edit().putString(key(thisRef, property), value).apply()
}
