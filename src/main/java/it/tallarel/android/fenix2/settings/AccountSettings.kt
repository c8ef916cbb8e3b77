/*
 * Base for per-account settings. Delegates build their keys from account.id.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import it.tallarel.android.fenix2.data.model.Account

abstract class AccountSettings(sharedPreferences: SharedPreferences, val account: Account)
