/*
 * Hosts one login flow. A fresh start asks LoginLauncher to resume the pending login, activity
 * results go back to the launcher, and Back cancels the request before finishing.
 */
package com.taptap.sdk.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import login.LoginLauncher
import login.LoginManager
import login.bean.LoginRequest

/**
 * Hosts the login fragment that LoginLauncher picks for the request in the "request" extra.
 */
class TapTapLoginActivity : Activity() {
    private val launcher = LoginLauncher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated, so the login is not launched a second time.
        if (savedInstanceState == null) {
            launcher.resumeLogin(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result becomes an empty Intent, so the launcher never receives null.
        launcher.handleActivityResult(this, requestCode, resultCode, data ?: Intent())
    }

    override fun onBackPressed() {
        LoginManager.instance.cancelLogin(intent.getParcelableExtra<LoginRequest>("request"))
        finish()
    }
}
