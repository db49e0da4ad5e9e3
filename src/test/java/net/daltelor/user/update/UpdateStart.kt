/*
 * Runs one update outside the suite, driven by system properties. It reports the outcome on
 * standard output and saves a PNG of the whole window.
 */
package net.daltelor.user.update

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import net.daltelor.user.CommonUtil
import net.daltelor.user.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Plays the host's part: starts the update screen with -Durl and -Dmessage, prints what it does, saves the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateStart {
    @Test
    fun start() {
        // An unset property gives null, and startUpdate passes that on as a missing extra.
        val activity = startUpdate(System.getProperty("url"), System.getProperty("message"))
        println("title: " + activity.findViewById<TextView>(R.id.tv_title).text)
        println("progress: " + activity.findViewById<CarProgressView>(R.id.cpv).progress + "%")
        val apk = File(CommonUtil.getBasePath(activity) + "update.apk")
        println(if (apk.exists()) "saved: ${apk.path} (${apk.length()} bytes)" else "saved: none")
        val started = shadowOf(activity).nextStartedActivity
        // Flags are printed in hex so the individual Intent flag bits can be read.
        println(if (started == null) "installer: not started"
            else "installer: ${started.action} ${started.data} ${started.type} flags=0x${Integer.toHexString(started.flags)}")
        println("finished: " + activity.isFinishing)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative target path resolves against the working directory, the same folder the
        // server in UpdateActivityTest serves APKs from.
        FileOutputStream("target/update-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
