/*
 * Property delegate that keeps a Boolean per account in SharedPreferences. The key joins the
 * property name and the account id, and the getter returns defaultValue when nothing is stored.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class AccountBooleanPreference(private val sharedPreferences: SharedPreferences,
                                        private val defaultValue: Boolean = false) : AccountPreference {
    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Boolean {
        return sharedPreferences.getBoolean(key(thisRef, property), defaultValue)
    }

    /**
     * apply writes in the background, so the setter does not block.
     */
    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Boolean) =
            sharedPreferences.edit().putBoolean(key(thisRef, property), value).apply()
}
