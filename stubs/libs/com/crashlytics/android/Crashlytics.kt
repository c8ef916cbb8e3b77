// Stand-in for the Crashlytics kit (crash reporting, not served by any registry). It is a stand-in:
// nothing is reported anywhere, the messages go to android.util.Log.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun log(msg: String) {
            Log.i(TAG, msg)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            // This stub only writes to logcat, while the kit records a non-fatal issue.
            Log.w(TAG, throwable)
        }
    }
}
