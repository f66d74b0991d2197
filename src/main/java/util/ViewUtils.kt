/*
 * Converts dp to pixels and toggles view visibility, ignoring null views.
 */
package util

import android.content.res.Resources
import android.view.View

object ViewUtils {
    /**
     * Adding 0.5 rounds to nearest: 10 dp at density 2.625 gives 26.75, so 27 px.
     */
    fun dp(value: Float): Int = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    fun hide(view: View?) {
        view?.visibility = View.GONE
    }
}
