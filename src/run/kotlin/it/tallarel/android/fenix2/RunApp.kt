/*
 * Runs the app under Robolectric on a 360×640 dp xhdpi screen with native graphics. It starts
 * StubServer, then looks up the activity class named by the package's launch intent and builds it
 * through setup. The server is stopped in finally, whether the run passes or throws.
 */
package it.tallarel.android.fenix2

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

/**
 * The README's run: starts the stand-in server, boots FenixApp and the launcher activity from the
 * manifest's launch intent, prints the texts on the screen and writes it to target/run/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val server = StubServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            // Idling the main looper runs the work posted during setup before the screen is read.
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}; the screen shows:")
            texts(root).forEach { println("    $it") }
            // xhdpi is 2 pixels per dp, so the 360 dp width qualifier gives a width of 720 pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates target/run if it is
            // missing.
            val png = File("target/run/screen.png").apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        // isShown also checks the ancestors, so the walk stops at a hidden view and skips all its
        // children.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Children are visited in index order, depth first, so texts print in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
