/*
 * Shows one of several course PDFs that are stored encrypted in the app's private files directory.
 * When the activity is created, a background coroutine reads the item and subItem extras and picks
 * a base file name. It streams the encrypted file through decrypt into a sibling file with a .pdf
 * suffix, then switches to the main thread to hide the progress bar and load that plain copy into
 * the PDFView. One pair skips decryption and shows a bundled asset instead. The job field links
 * creation and teardown: onDestroy cancels it and, once it has finished, deletes the non-directory
 * files in filesDir whose names end in pdf.
 */
package galtatro.medecine.ma

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
   lateinit var progressDyc: ProgressBar
    /**
     * Base names of the encrypted files in filesDir. Each branch in onCreate reads <name> and
     * writes <name>.pdf, so a value here must match the file name on disk.
     */
    var mathFile="SDEFEWGRFADEWTWGE"
    var pcFile="HrWadS71hMZAGNUmN"
    var chimieFile="tAxnKyYXTUt0O0Ub0"
    var mathCFile="noVknbLivyWJa8GWC"
    var pcCFile="UbNynzPVnGqBE1oCq"
    var chimieCFile="sXmUWVYYxZYe8rUUk"
    var svtC="SQ7L3hq9JFE9o16fc"
    /**
     * Read buffer for decrypt, kept as a field so every call on this activity reuses the same 1024
     * bytes.
     */
    var buf = ByteArray(1024)
    /**
     * Assigned in onCreate; onDestroy relies on it having been initialised there.
     */
    lateinit var job: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Block screenshots and screen recording of the documents
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        progressDyc = findViewById(R.id.progressDyc)
        progressDyc.visibility=View.VISIBLE

        // Decryption runs on Dispatchers.Default so the file work stays off the main thread. The
        // spinner made visible above stays up until a branch below hides it.
        job = CoroutineScope(Dispatchers.Default).launch {

        val b = intent.extras
        if (b != null) {
            // Both extras must be present as Int, and the pair selects the file. For example, item
            // 2 with subItem 2 picks pcCFile. A pair matching no branch leaves the spinner showing
            // and the viewer empty.
            val item=b.get("item") as Int
            val subItem=b.get("subItem") as Int
            if (item==1&&subItem==1) {
                val pdfFile= File(filesDir,"$mathFile.pdf")
                val encryptedPdf= File(filesDir,"$mathFile")
                val outputStream: OutputStream
                try {
                    // FileOutputStream creates or truncates the plain copy, so a leftover from an
                    // earlier run is overwritten rather than appended to.
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    // decrypt closes both streams before returning, so the .pdf is fully written
                    // by the time the viewer opens it.
                    decrypt(inStream, outputStream)
                    // View calls must run on the main thread. withContext also checks for
                    // cancellation, so a job cancelled by onDestroy stops here instead of touching
                    // a destroyed view.
                    withContext(Dispatchers.Main){
                        progressDyc.visibility=View.GONE
                        // The viewer is given the freshly written copy by path, so that file has
                        // to stay on disk while it is shown. onDestroy is what removes it
                        // afterwards.
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$mathFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            } else if (item==1&&subItem==2) {
                val pdfFile= File(filesDir,"$mathCFile.pdf")
                val encryptedPdf= File(filesDir,"$mathCFile")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                        withContext(Dispatchers.Main){
                            progressDyc.visibility=View.GONE
                            findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$mathCFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                            progressDyc.visibility=View.GONE
                        }

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
            else if (item==2&&subItem==1) {
                val pdfFile= File(filesDir,"$pcFile.pdf")
                val encryptedPdf= File(filesDir,"$pcFile")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                    withContext(Dispatchers.Main){
                        progressDyc.visibility=View.GONE
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$pcFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            } else if (item==2&&subItem==2) {
                val pdfFile= File(filesDir,"$pcCFile.pdf")
                val encryptedPdf= File(filesDir,"$pcCFile")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                    withContext(Dispatchers.Main){
                        progressDyc.visibility=View.GONE
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$pcCFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }

            else if (item==3&&subItem==1) {
                val pdfFile= File(filesDir,"$chimieFile.pdf")
                val encryptedPdf= File(filesDir,"$chimieFile")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                    withContext(Dispatchers.Main){
                        progressDyc.visibility=View.GONE
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$chimieFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            } else if (item==3&&subItem==2) {
                val pdfFile= File(filesDir,"$chimieCFile.pdf")
                val encryptedPdf= File(filesDir,"$chimieCFile")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                    withContext(Dispatchers.Main){
                        progressDyc.visibility=View.GONE
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$chimieCFile.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }

            else if (item==4&&subItem==1) {
                    // This pair has no encrypted file. A bundled asset is shown directly, with no
                    // decryption and nothing written to filesDir.
                    withContext(Dispatchers.Main){
                        findViewById<PDFView>(R.id.pdfView).fromAsset("notAvailable.pdf")
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }

            }

                else if (item==4&&subItem==2) {
                val pdfFile= File(filesDir,"$svtC.pdf")
                val encryptedPdf= File(filesDir,"$svtC")
                val outputStream: OutputStream
                try {
                    outputStream = FileOutputStream(pdfFile)
                    val inStream: InputStream = FileInputStream(encryptedPdf)
                    decrypt(inStream, outputStream)
                    withContext(Dispatchers.Main){
                        findViewById<PDFView>(R.id.pdfView).fromFile(File(filesDir,"$svtC.pdf"))
                            .scrollHandle(DefaultScrollHandle(this@MainActivity))
                            .load()
                        progressDyc.visibility=View.GONE
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }

            } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling does not interrupt decrypt mid-copy, since the copy loop has no suspension
        // point. The job completes only after the blocking copy returns.
        job.cancel()
       // The handler runs when the job finishes, or at once if it has already finished. The plain
       // copies are therefore deleted only after nothing is still writing them.
       job.invokeOnCompletion { deleteFiles("pdf") }
    }

    /**
     * Removes regular files directly inside filesDir whose names end in ext. Subdirectories are
     * neither deleted nor searched.
     */
    fun deleteFiles(ext:String) {
        val dir = filesDir
        if (dir.exists()) {
            val files =
                dir.listFiles(GenericExtFilter(ext))
            for (file in files) {
                if (!file.isDirectory) file.delete()
            }
        }
    }


    inner class GenericExtFilter(private val ext: String) :
        FilenameFilter {
        override fun accept(dir: File, name: String): Boolean {
            // This is a suffix test with no dot. Passing "pdf" matches "x.pdf" and also any name
            // that simply ends in those three letters.
            return name.endsWith(ext)
        }
    }

    // Decrypts with the DES key stored in the AWS_CRED manifest meta-data entry
    fun decrypt(`in`: InputStream, out: OutputStream) {
        try {
            // The key comes from the application's manifest meta-data and is read fresh on each
            // call.
            val appInfo= applicationContext.packageManager
                .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            val keyString=appInfo.metaData.getString("AWS_CRED")
            val rawKey = keyString!!.toByteArray(Charsets.UTF_8)
            // DESKeySpec uses the first 8 bytes of the UTF-8 key string. A string shorter than 8
            // bytes makes it throw InvalidKeyException.
            val des = DESKeySpec(rawKey)
            val key = SecretKeyFactory.getInstance("DES").generateSecret(des)
            // Only the algorithm is named, so mode and padding are the provider's defaults. The
            // stored files must have been encrypted with those same settings.
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            // The cipher stream decrypts as it is read. The whole file never sits in memory, only
            // one buffer's worth at a time plus the cipher's state.
            val cin = CipherInputStream(`in`, cipher)
            var read = cin.read(buf)
            // read returns -1 at end of stream. Each pass writes exactly the count returned, so a
            // short final chunk of, say, 300 bytes writes only those 300.
            while (read >= 0) {
                out.write(buf, 0, read)
                read = cin.read(buf)
            }
            out.close()
        } catch (e: IOException) {
        } catch (e: InvalidKeyException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: InvalidKeySpecException) {
        } catch (e: NoSuchPaddingException) {
        } catch (e: PackageManager.NameNotFoundException) {
        } finally {
            // Closing in finally releases both file handles on every path, including when key or
            // cipher setup fails before the copy starts.
            `in`.close()
            out.close()
        }
    }
}
