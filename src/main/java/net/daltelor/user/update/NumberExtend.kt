/*
 * Converts between dp and px using the system display density divided by the 160 baseline.
 * MATCH_PARENT and WRAP_CONTENT pass through unscaled so layout constants survive conversion.
 */
package net.daltelor.user.update

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.ViewGroup

fun Int.dp2px(): Int {
    if (intArrayOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).contains(this)) {
        return this
    }
    val scale = Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    // The result is truncated, so 5dp at a scale of 2.75 gives 13px.
    return (this * scale).toInt()
}

fun Int.px2dp(): Int {
    if (intArrayOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).contains(this)) {
        return this
    }
    val scale = Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    return (this / scale).toInt()
}

fun Float.dp2px(): Float {
    // The float is truncated before the check, so for example -1.5f matches MATCH_PARENT and is
    // returned unscaled.
    if (intArrayOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).contains(this.toInt())) {
        return this
    }
    val scale = Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    return this * scale
}
