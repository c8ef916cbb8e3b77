/*
 * Robolectric tests of the app's entry screen and the paths a sign-in tap takes. The welcome
 * helper checks that the package's launch intent targets WelcomeActivity, then builds that
 * activity from the same intent. With no server the sign-in tap ends on an error label, and with
 * the network off it shows the offline text. With an account already signed in, the launcher
 * forwards straight to MainActivity, which opens on the timeline column.
 */
package it.tallarel.android.fenix2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun welcome(): WelcomeActivity {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
    }

    @Test
    fun `start - the sign-in button runs the licence check, which the licence stand-in refuses`() {
        val activity = welcome()
        activity.findViewById<View>(R.id.loginButton).performClick()
        // Runs the work posted by the click, so the error label is set before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val error = activity.findViewById<TextView>(R.id.errorLabel)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Cannot connect to Twitter (error 257)", error.text.toString())
    }

    @Test
    fun `start - offline, the sign-in button shows the offline message`() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = welcome()
        activity.findViewById<View>(R.id.loginButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.you_are_offline), activity.findViewById<TextView>(R.id.errorLabel).text.toString())
    }

    @Test
    fun `start - with an account stored, the launcher opens the main screen on its columns`() {
        // This is the only test here that needs the server; it is stopped in finally so a failed
        // assertion cannot leave it running.
        val server = StubServer.start()
        try {
            signIn(server, server.addUser("alice", "Alice"), "alice")
            val launcher = welcome()
            // WelcomeActivity forwards during setup. The next activity it started is read from its
            // shadow, and then built to check its first column title.
            val next = shadowOf(launcher).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(main.getString(R.string.timeline), main.findViewById<TextView>(R.id.columnTitle).text.toString())
        } finally {
            server.stop()
        }
    }
}
