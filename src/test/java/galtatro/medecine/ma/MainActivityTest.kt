/*
 * Checks in Robolectric that each (item, subItem) screen decrypts its own document and hands it to
 * the viewer. `open` writes the document, encrypted with DES under the manifest key, into the
 * files directory before the screen starts. The waiting helpers then run the main looper until the
 * progress bar hides and the viewer logs its load error. The tests cover the decrypted copy, the
 * bundled asset used for (4, 1), the secure window flag, the clean-up on destroy and a missing
 * document.
 */
package galtatro.medecine.ma

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // The document each (item, subItem) opens
    private val documents = mapOf<Pair<Int, Int>, (MainActivity) -> String>(
        (1 to 1) to { it.mathFile }, (1 to 2) to { it.mathCFile },
        (2 to 1) to { it.pcFile }, (2 to 2) to { it.pcCFile },
        (3 to 1) to { it.chimieFile }, (3 to 2) to { it.chimieCFile },
        (4 to 2) to { it.svtC })

    /**
     * A minimal PDF whose comment line carries `text`, so each test's bytes differ.
     */
    private fun pdf(text: String) = "%PDF-1.4\n% $text\n%%EOF\n".toByteArray()

    // Lays the document of (item, subItem), encrypted with the manifest's key, and starts the screen
    private fun open(item: Int, subItem: Int, plain: ByteArray?): Pair<ActivityController<MainActivity>, String?> {
        // The activity is built but not yet set up here. That gives `documents` an instance to
        // read the file name from before onCreate runs.
        val intent = Intent(app, MainActivity::class.java).putExtra("item", item).putExtra("subItem", subItem)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Null for (4, 1), which has no entry, so no file is written for it.
        val name = documents[item to subItem]?.invoke(controller.get())
        if (plain != null) {
            val key = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("AWS_CRED")!!.toByteArray()
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key)))
            // Stored under the bare name. The screen is expected to leave its decrypted copy at
            // the same name plus ".pdf".
            File(app.filesDir, name).writeBytes(cipher.doFinal(plain))
        }
        return controller.setup() to name
    }

    private fun progress(controller: ActivityController<MainActivity>) =
        controller.get().progressDyc.visibility

    private fun loadErrors() = ShadowLog.getLogsForTag("PDFView").filter { it.msg == "load pdf error" }

    /**
     * Polls for at most ten seconds and never fails by itself. The assertions after each call
     * decide the result.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun shown(controller: ActivityController<MainActivity>) {
        // Waits for both signs, because the bar can hide before the viewer's attempt is logged.
        idleUntil { progress(controller) == View.GONE && loadErrors().isNotEmpty() }
        assertEquals(View.GONE, progress(controller))
        // pdfium has no natives on the JVM: its failure shows that the viewer opened the document
        assertTrue(loadErrors().single().throwable is UnsatisfiedLinkError)
    }

    @Test
    fun eachPairDecryptsAndShowsItsOwnDocument() {
        for (pair in documents.keys) {
            // Logs and files are cleared on each pass, so `single` and the byte check only see
            // this pair's run.
            ShadowLog.clear()
            app.filesDir.listFiles()!!.forEach { it.delete() }
            val plain = pdf("document $pair")
            val (controller, name) = open(pair.first, pair.second, plain)
            shown(controller)
            assertArrayEquals("$pair", plain, File(app.filesDir, "$name.pdf").readBytes())
            controller.destroy()
        }
    }

    @Test
    fun item4SubItem1ShowsTheBundledAsset() {
        val (controller, _) = open(4, 1, null)
        shown(controller)
        // No document is written to or copied into the files directory for this pair.
        assertEquals(0, app.filesDir.list()!!.size)
        val asset = app.assets.open("notAvailable.pdf").readBytes()
        assertArrayEquals(asset, File(app.cacheDir, "notAvailable.pdf-pdfview.pdf").readBytes())
    }

    @Test
    fun theWindowIsSecure() {
        val (controller, _) = open(1, 1, pdf("secure"))
        val flags = controller.get().window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun destroyDeletesTheDecryptedCopiesOnly() {
        val (controller, name) = open(2, 1, pdf("destroy"))
        shown(controller)
        controller.destroy()
        // Only the encrypted file written by `open` may remain; the ".pdf" copy must be gone.
        assertEquals(listOf(name), app.filesDir.list()!!.toList())
    }

    @Test
    fun aMissingDocumentLeavesTheProgressBarShowing() {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions thrown on any thread, so a crash off the test thread fails the test.
        // The old handler is restored in `finally`.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val (controller, name) = open(3, 2, null)
        try {
            // the screen opens the .pdf copy before it finds the document missing
            idleUntil { File(app.filesDir, "$name.pdf").exists() }
            // Leaves time for any later step to post its work before the looper is idled once
            // more.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Nothing was loaded, so the bar stays, the viewer logged no error and no thread crashed.
        assertEquals(View.VISIBLE, progress(controller))
        assertTrue(loadErrors().isEmpty())
        assertEquals(listOf<Throwable>(), crashes)
    }
}
