// Stand-in for ExoPlayer r2's Util, which no registry serves in this form. It is a stand-in: only the
// user agent the app asks for.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    /** "<applicationName>/<the app's version name> (Linux;Android <release>)". */
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        // ExoPlayer's Util appends an ExoPlayerLib part and uses "?" when the package is not
        // found; here that lookup throws.
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "$applicationName/$versionName (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
