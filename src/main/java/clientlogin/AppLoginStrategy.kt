package clientlogin

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import app.fragment.ActivityFragmentBridge
import login.bean.LoginRequest

/**
 * Hands the login to another installed app answering the action (outside this project). When none
 * is installed, LoginLauncher moves on.
 */
internal open class AppLoginStrategy(private val action: String) : ActivityFragmentBridge {
    override fun dispatchToActivity(activity: Activity, request: LoginRequest): Boolean {
        return activity.packageManager.resolveActivity(Intent(action), 0) != null
    }

    override fun createFragment(): Fragment = AppLoginFragment(Intent(action))
}
