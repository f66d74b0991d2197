package clientlogin

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import login.bean.LoginRequest
import weblogin.finishWithRedirect

/**
 * Headless fragment that hands the request to another app's login activity and turns its result
 * into a redirect. TapTapLoginActivity forwards the result here.
 */
class AppLoginFragment() : Fragment() {
    private var target: Intent? = null

    constructor(target: Intent) : this() {
        this.target = target
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = arguments.getParcelable<LoginRequest>("request")!!
        if (savedInstanceState == null) {
            activity.startActivityForResult(Intent(target).putExtras(request.toBundle()), REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val request = arguments.getParcelable<LoginRequest>("request")!!
        finishWithRedirect(activity, request, if (resultCode == Activity.RESULT_OK) data?.data?.toString() else null)
    }

    companion object {
        private const val REQUEST_CODE = 0x7a01
    }
}
