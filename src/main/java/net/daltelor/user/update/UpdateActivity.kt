/*
 * Downloads an APK from the URL in the launching intent's extras, shows the progress in a
 * CarProgressView, and then opens the system installer if the file is complete and belongs to this
 * app. onCreate starts Download, an AsyncTask. Its doInBackground streams the file to "update.apk"
 * under the CommonUtil base path and publishes percentages. onProgressUpdate moves the bar on the
 * main thread. onPostExecute checks the result and the package name, installs, and finishes the
 * activity whatever the outcome. onDestroy cancels the task.
 */
package net.daltelor.user.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.widget.TextView

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import net.daltelor.user.CommonUtil
import net.daltelor.user.R

class UpdateActivity : Activity() {
    /**
     * Assigned only when the intent carries extras, which is why onDestroy checks isInitialized
     * first.
     */
    private lateinit var asyncTask: AsyncTask<String, Int, Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        startDownload()
    }

    private fun startDownload() {
        intent?.run {
            extras?.run {
                val url = getString("url")

                // A non-empty message replaces the title. return@run leaves only this innermost
                // block, so the download still starts.
                getString("message")?.run {
                    if ("" == this) {
                        return@run
                    }
                    findViewById<TextView>(R.id.tv_title).text = this
                }
                asyncTask = Download(CommonUtil.getBasePath(this@UpdateActivity)).execute(url)

            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (::asyncTask.isInitialized) asyncTask.cancel(true)
    }

    private inner class Download(val filesDir: String) : AsyncTask<String, Int, Boolean>() {

        override fun doInBackground(vararg params: String): Boolean {
            try {
                val downloadurl = URL(params[0])
                val urlConnection = downloadurl.openConnection() as HttpURLConnection
                val contentLength = urlConnection.contentLength
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                // filesDir is joined directly to the name, so the base path must end with a
                // separator. Each download overwrites the file at the same path.
                val bos = BufferedOutputStream(FileOutputStream(File("${filesDir}update.apk")))
                val buffer = ByteArray(1024)
                var bytesRead: Int
                var total = 0
                var reading = true
                while (reading) {
                    bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) {
                        reading = false
                    } else {
                        bos.write(buffer, 0, bytesRead)
                        bos.flush()
                        total += bytesRead
                        // For example, 512 of 2048 bytes gives 25. contentLength is -1 when the
                        // server sends no length, so progress is published only when it is
                        // positive.
                        val progress = (total * 1.0f / contentLength * 100).toInt()
                        if (contentLength > 0) publishProgress(progress)
                    }

                }
                bos.close()
                inputStream.close()
                // With a known length, a short transfer is reported as a failure. With an unknown
                // length, any completed read counts as success.
                if (contentLength >= 0 && total != contentLength) {
                    return false
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // The view is looked up again on each update. Only the first published value is used.
            val cpv = findViewById<CarProgressView>(R.id.cpv)
            val value = values[0]
            if (value != null) {
                cpv.progress = value
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            val apk = File(filesDir + "update.apk")
            // Installs only when the download succeeded and the archive's package name equals this
            // app's, so a file for another package is never opened.
            if (result == true && isUpdateOfThisApp(apk)) {
                installApkFile(apk)
            }
            // Runs in every case, so the screen closes even after a failed download.
            finish()
        }
    }

    private fun isUpdateOfThisApp(apkFile: File): Boolean {
        if (!apkFile.exists()) {
            return false
        }
        // The call returns null when the file cannot be parsed as a package.
        val info = packageManager.getPackageArchiveInfo(apkFile.path, 0) ?: return false
        return info.packageName == packageName
    }

    /**
     * 安装apk
     */

    fun installApkFile(apkFile: File) {
        try {
            if (apkFile.exists()) {
                val intent = Intent(Intent.ACTION_VIEW)
                // NEW_TASK lets the installer start outside this activity's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val uri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 a content URI is required. The authority is the package name
                    // plus a fixed suffix and must match a provider declared in the manifest. The
                    // read grant lets the installer open the file.
                    uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".qq.fileprovider", apkFile)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    // Older versions accept a plain file URI.
                    uri = Uri.fromFile(apkFile)
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                startActivity(intent)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
