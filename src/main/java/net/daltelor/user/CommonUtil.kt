package net.daltelor.user

import android.content.Context
import java.io.File

object CommonUtil {
    /** The app's own files folder, ending in the separator: callers append file names to it. */
    fun getBasePath(context: Context): String = context.filesDir.path + File.separator
}
