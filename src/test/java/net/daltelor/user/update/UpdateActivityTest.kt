/*
 * Drives UpdateActivity end to end against a local HTTP server. Each test starts the activity with
 * a URL and a message, and waits until the activity finishes. It then inspects the title, the
 * progress bar, the saved file and any installer intent. The manual UpdateStart runner also uses
 * startUpdate.
 */
package net.daltelor.user.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import net.daltelor.user.CommonUtil
import net.daltelor.user.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts UpdateActivity as its host would and idles the main looper until the download's result finishes it. */
fun startUpdate(url: String?, message: String?): UpdateActivity {
    val intent = Intent().putExtra("url", url).putExtra("message", message)
    val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    // The loop stops when the activity finishes or after one minute, whichever comes first, so a
    // hung download cannot block forever. Callers assert isFinishing themselves.
    val deadline = System.currentTimeMillis() + 60000
    while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        // Idling runs whatever has been posted to the main looper since the last pass, so work
        // handed back from other threads is delivered here.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    // Serves target/resources.ap_ (an APK of this app) and target/other.apk; anything else answers 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Binding port 0 lets the system pick a free port, and run reads that port back from
        // server.address.
        createContext("/") { exchange ->
            val file = File("target" + exchange.requestURI.path)
            // A length of -1 tells HttpServer to send no body, which the 404 case needs.
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
            exchange.responseBody.use { if (file.isFile) file.inputStream().copyTo(it) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun run(path: String, message: String = "Version 2"): Activity {
        val activity = startUpdate("http://127.0.0.1:${server.address.port}$path", message)
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_title).text.toString()

    // FileProvider caches its roots across tests, so only one test here may reach the installer.
    @Test
    fun titleShowsMessageAndEmptyMessageKeepsDefault() {
        assertEquals("Version 2", title(run("/missing.apk")))
        val activity = run("/missing.apk", "")
        // An empty message is expected to leave the layout's default update_title text in place.
        assertEquals(activity.getString(R.string.update_title), title(activity))
    }

    @Test
    fun wholeApkOfThisAppIsSavedAndHandedToInstaller() {
        val activity = run("/resources.ap_")
        assertEquals(100, activity.findViewById<CarProgressView>(R.id.cpv).progress)
        val apk = File(CommonUtil.getBasePath(activity) + "update.apk")
        assertEquals(File("target/resources.ap_").length(), apk.length())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("content://net.daltelor.user.qq.fileprovider/files/update.apk"), started.data)
        assertEquals("application/vnd.android.package-archive", started.type)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Only the two required flags are masked out, so the intent may also carry others.
        assertEquals(flags, started.flags and flags)
    }

    @Test
    fun otherPackageOrFailedDownloadStartsNoInstaller() {
        for (path in listOf("/other.apk", "/missing.apk")) {
            // The path is the assertion message, so a failure shows which case started an
            // installer.
            assertNull(path, shadowOf(run(path)).nextStartedActivity)
        }
    }

    @Test
    fun startWithoutExtrasClosesWithoutCrash() {
        // With no extras the url is null, and setup followed by destroy must complete without
        // throwing.
        Robolectric.buildActivity(UpdateActivity::class.java).setup().destroy()
    }
}
