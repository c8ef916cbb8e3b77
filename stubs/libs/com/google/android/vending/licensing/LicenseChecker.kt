// Stand-in for the Play licensing library (LVL), which no registry serves. It is a stand-in for the
// licence server too, and it ALWAYS refuses: checkAccess answers dontAllow, as a client does when it
// cannot reach the licence server. Nothing here can grant a licence.
package com.google.android.vending.licensing

import android.content.Context
import android.os.Handler
import android.os.Looper

interface LicenseCheckerCallback {
    fun allow(reason: Int)
    fun dontAllow(reason: Int, extra: Int)
    fun applicationError(errorCode: Int)

    companion object {
        const val ERROR_INVALID_PACKAGE_NAME = 1
        const val ERROR_NON_MATCHING_UID = 2
        const val ERROR_NOT_MARKET_MANAGED = 3
        const val ERROR_CHECK_IN_PROGRESS = 4
        const val ERROR_INVALID_PUBLIC_KEY = 5
        const val ERROR_MISSING_PERMISSION = 6
    }
}

/** Obfuscates the stored policy data; the stand-in policy stores none. */
class AESObfuscator(salt: ByteArray, applicationId: String, deviceId: String?)

/** Keeps what the last server response said; no response ever arrives, so it holds no expansion URL. */
class APKExpansionPolicy(context: Context, obfuscator: AESObfuscator) {
    fun resetPolicy() {
    }

    fun getExpansionURL(index: Int): String? = null
}

class LicenseChecker(context: Context, policy: APKExpansionPolicy, encodedPublicKey: String) {
    /** Answers later on the main thread, off the caller's stack, as the real client answers from its service. */
    fun checkAccess(callback: LicenseCheckerCallback) {
        // The policy and the key are never used: LVL's checker calls allow at once while its
        // policy still grants access, and its constructor rejects a malformed key.
        Handler(Looper.getMainLooper()).post { callback.dontAllow(RETRY, ERROR_CONTACTING_SERVER) }
    }

    private companion object {
        /** The policy's answer when the server could not be asked: try again later. */
        const val RETRY = 0x0123
        /** The server response code for "the licence server could not be reached". */
        const val ERROR_CONTACTING_SERVER = 0x101
    }
}
