/*
 * Runs one screen of the app from the command line and prints what it did. Every file in the
 * folder named by the files property is copied into the app's files directory, and the screen is
 * started with the item and subItem numbers. The main looper is then run until the progress bar
 * hides or ten seconds pass. After that it prints the bar's state, whether the window is secure,
 * the PDFView log and the files directory before and after the screen is destroyed.
 */
package galtatro.medecine.ma

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The start: does the host's part, as Android would, for
// mvn -q test -Dtest=Launch -Dfiles=DIR -Ditem=N -DsubItem=M
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The copy must come before the screen starts, because the screen looks for its document
        // as it is created.
        File(System.getProperty("files")).listFiles()?.forEach { it.copyTo(File(app.filesDir, it.name)) }
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("item", System.getProperty("item").toInt())
            .putExtra("subItem", System.getProperty("subItem").toInt())
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val progress = activity.progressDyc
        val end = System.currentTimeMillis() + 10_000
        // The background work posts back to the main looper, so the looper has to be idled again
        // and again. The wait ends at GONE or after ten seconds, whichever comes first.
        while (progress.visibility != View.GONE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Gives any work still running after the bar hides time to post its results before the
        // final idle.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        println("progress bar: " + if (progress.visibility == View.GONE) "GONE" else "VISIBLE")
        println("secure window: " + (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0))
        ShadowLog.getLogsForTag("PDFView").forEach { println("PDFView: ${it.msg} ${it.throwable ?: ""}") }
        val listing = { app.filesDir.listFiles()!!.sorted().forEach { println("  ${it.name} ${it.length()}") } }
        println("files dir:")
        listing()
        // Destroying the screen can remove files, so the directory is listed again to show what it
        // kept.
        controller.destroy()
        println("files dir after destroy:")
        listing()
    }
}
