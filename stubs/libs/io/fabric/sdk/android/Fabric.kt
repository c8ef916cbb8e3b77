// Stand-in for Fabric (the crash-reporting kits' host, not served by any registry). It is a stand-in:
// with() starts nothing, the Crashlytics stand-in logs by itself.
package io.fabric.sdk.android

import android.content.Context
import com.crashlytics.android.Crashlytics

object Fabric {
    /**
     * Returns nothing, where Fabric's with returns the Fabric instance.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Crashlytics) {
    }
}
