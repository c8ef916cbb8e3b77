/*
 * Runs a licence check through the licensing library and turns its outcome into one of two
 * callbacks: on allow it fetches the expansion URL the policy received and passes the downloaded
 * text to `valid`, and on any refusal or error it calls `notValid` with an integer code. Call
 * `check()` after construction; the library later calls back `allow`, `dontAllow` or
 * `applicationError` on this object. The policy is shared between the checker and the download
 * step, which reads the expansion URL from it.
 */
package it.tallarel.android.fenix2.login

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.crashlytics.android.Crashlytics
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.APKExpansionPolicy
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback

import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * `valid` receives the downloaded body; `notValid` receives the library's extra or error code, or
 * -200 when nothing could be downloaded.
 */
class Checker(context: Context, private val valid: (String) -> Unit,
              private val notValid: (Int) -> Unit) : LicenseCheckerCallback {
    private val BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"
    private val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    private val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    private val packageName: String = context.packageName
    private val policy = APKExpansionPolicy(context, AESObfuscator(SALT, packageName, deviceId))
    private val checker = LicenseChecker(context, policy, BASE64_PUBLIC_KEY)

    fun check() {
        // Clears what the policy kept from an earlier response before a new check starts.
        policy.resetPolicy()
        checker.checkAccess(this)
    }

    override fun allow(reason: Int) {
        Timber.d("ALLOW ${getMessage(reason)}")

        // Index 0 is the first expansion URL the policy stored from the licence response; a null
        // URL makes download return null, which leads to code -200.
        val url = policy.getExpansionURL(0)
        // Runs synchronously, so this callback blocks until the whole body has been read.
        val data = download(url)

        if (data != null) {
            valid(data)
        } else {
            Crashlytics.log("Expansion data is null")
            notValid(-200)
        }
    }

    override fun dontAllow(reason: Int, extra: Int) {
        val message = getMessage(reason)
        val extraMessage = getExtra(extra)

        Crashlytics.log("Checker fail $message - $extraMessage")
        Timber.d("DONT ALLOW $message - ${getExtra(extra)}")

        // The caller receives and shows the extra code, not the reason.
        notValid(extra)
    }

    override fun applicationError(errorCode: Int) {
        val message = getMessage(errorCode)
        Timber.d("APPLICATION ERROR $message")
        Crashlytics.log("Checker fail $message")
        notValid(errorCode)
    }

    /**
     * Only the listed error constants get names; any other code falls to the else text with the
     * number appended.
     */
    private fun getMessage(code: Int): String {
        return when(code) {
            LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS -> "ERROR_CHECK_IN_PROGRESS"
            LicenseCheckerCallback.ERROR_NON_MATCHING_UID -> "ERROR_NON_MATCHING_UID"
            LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED -> "ERROR_NOT_MARKET_MANAGED"
            LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME -> "ERROR_INVALID_PACKAGE_NAME"
            LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY -> "ERROR_INVALID_PUBLIC_KEY"
            LicenseCheckerCallback.ERROR_MISSING_PERMISSION -> "ERROR_MISSING_PERMISSION"
            else -> "Unknown response code for license check $code"
        }
    }

    // Extra codes reported by the license check
    private fun getExtra(code: Int): String {
        return when (code) {
            257 -> "ERROR_CONTACTING_SERVER"
            3 -> "ERROR_NOT_MARKET_MANAGED"
            258 -> "ERROR_INVALID_PACKAGE_NAME"
            259 -> "ERROR_NON_MATCHING_UID"
            0 -> "Licensed!"
            1 -> "NOT Licensed!"
            2 -> "Licensed!"
            4 -> "ERROR_SERVER_FAILURE"
            5 -> "Licensing server is refusing to talk to this device, over quota."
            else -> "Unknown extra code for license check $code"
        }
    }

    /**
     * Returns null only for a null URL; otherwise the whole body is read into memory as a string
     * and the response is closed afterwards.
     */
    private fun download(expansionURL: String?): String? {
        if (expansionURL == null) {
            Timber.e("Expansion URL is null")
            return null
        }
        val client = OkHttpClient()
        // Builds a header of the form "APKXDL (Linux; U; Android <release>;<locale>;
        // <device>/<build id>)", followed directly by the package name with no separator.
        val userAgent = "APKXDL (Linux; U; Android " + Build.VERSION.RELEASE + ";" + Locale.getDefault() +
                "; " + Build.DEVICE + "/" + Build.ID +")" + packageName

        val request = Request.Builder()
                .addHeader("User-Agent", userAgent)
                .url(expansionURL)
                .build()

        val response = client.newCall(request).execute()
        val body = response.body().string()
        response.close()

        return body
    }

}
