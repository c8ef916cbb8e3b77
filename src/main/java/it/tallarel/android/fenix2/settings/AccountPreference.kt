/*
 * Builds per-account keys: property name with account 42 gives name-42.
 */
package it.tallarel.android.fenix2.settings

import kotlin.reflect.KProperty

internal interface AccountPreference {
    fun key(thisRef: AccountSettings, property: KProperty<*>) = "${property.name}-${thisRef.account.id}"
}
