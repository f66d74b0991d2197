/*
 * Reads the size of the default display in pixels by filling a fresh DisplayMetrics from the
 * WindowManager service that the receiving Context provides.
 */
package compliance.widget

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

fun Context.getScreenHeight(): Int {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(metrics)

    return metrics.heightPixels
}

fun Context.getScreenWidth(): Int {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(metrics)

    return metrics.widthPixels
}
