/*
 * Shows and hides one shared loading dialog and shows short centered toasts built from a custom
 * layout, with every UI step run through runOnMain. The object keeps at most one LoadingDialog in
 * loadingDialog; showLoading replaces any current one and schedules dismissLoading after a
 * timeout, and dismissLoading clears the field so the next call starts fresh.
 */
package compliance.widget

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.taptap.sdk.compilance.R
import identity.LoadingDialog
import kotlinx.coroutines.delay
import ui.system.runOnMain

internal object ComplianceUIHelper {
    /**
     * The one dialog currently on screen, or null once dismissed; showLoading and dismissLoading
     * both read and replace it.
     */
    private var loadingDialog: LoadingDialog? = null


    fun showLoading(activity: Activity, timeOut: Long = 15000) = runOnMain {
        // Closing the previous dialog first keeps two loading dialogs from stacking when
        // showLoading is called twice.
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = LoadingDialog()
        try {
            loadingDialog?.show(activity.fragmentManager, "ComplianceLoadingDialog")
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }


        // After timeOut milliseconds (15000 by default) dismissLoading runs, so the dialog closes
        // even if no caller dismisses it.
        delay(timeOut)
        dismissLoading()
    }


    fun dismissLoading() = runOnMain {
        try {
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    /**
     * Same as the String overload except that the text is looked up from a string resource id.
     */
    fun showToast(context: Context, strId: Int) = runOnMain {
        val toast = Toast(context)
        val toastView =  LayoutInflater.from(context).inflate(R.layout.view_toast_message, null)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)
        tvMessage?.text = context.resources.getString(strId)
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }


    fun showToast(context: Context, msg: String) = runOnMain {
        val toast = Toast(context)
        val toastView =  LayoutInflater.from(context).inflate(R.layout.view_toast_message, null)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)
        tvMessage?.text = msg
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
