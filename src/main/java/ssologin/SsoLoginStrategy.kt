package ssologin

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import app.fragment.ActivityFragmentBridge
import clientlogin.AppLoginFragment
import login.bean.LoginRequest

private const val ACTION = "ssologin.action.AUTHORIZE"

/**
 * Hands the login to another installed app answering ACTION (outside this project). When none is
 * installed, LoginLauncher moves on.
 */
internal object SsoLoginStrategy : ActivityFragmentBridge {
    override fun dispatchToActivity(activity: Activity, request: LoginRequest): Boolean {
        return activity.packageManager.resolveActivity(Intent(ACTION), 0) != null
    }

    override fun createFragment(): Fragment = AppLoginFragment(Intent(ACTION))
}
