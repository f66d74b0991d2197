/*
 * Small Android and coroutine helpers: hiding a dialog's title divider and the navigation bar,
 * making random lowercase alphanumeric strings, and launching blocks on the IO or main dispatcher
 * inside complianceScope, so they share that scope's lifetime.
 */
package ui.system

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.Window
import compliance.complianceScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

suspend fun dispatchMain(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) {
        block.invoke()
    }
}

fun Dialog.hideDialogDivider() {
    // If the divider is not found, the !! throws and the catch only prints the stack trace instead
    // of crashing.
    try {
        val dividerId = context.resources.getIdentifier("android:id/titleDivider", null, null)
        val divider = findViewById<View>(dividerId)
        divider!!.setBackgroundColor(Color.TRANSPARENT)
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

fun randomAlphanumeric(count: Int): String {
    val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
    val buffer = StringBuffer()
    // Each character is drawn independently from 36 symbols; a count of 0 or less yields "".
    repeat(count) {
        buffer.append(chars[Random.nextInt(chars.length)])
    }
    return buffer.toString()
}

fun Window.hideNavBar() {
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    // The system can clear the hide flag, so the listener reapplies the full-screen flags on every
    // visibility change.
    decorView.setOnSystemUiVisibilityChangeListener {
        applyHideNavBar(it)
    }
}

// Re-applies immersive full-screen mode whenever the system bars change visibility
private fun Window.applyHideNavBar(flags: Int) {
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

fun runAsync(block: suspend () -> Unit): Job {
    return complianceScope.launch(Dispatchers.IO) {
        block.invoke()
    }
}

fun runOnMain(block: suspend () -> Unit): Job {
    return runOnMainWithDelay(0, block)
}

fun runOnMainWithDelay(time: Long, block: suspend () -> Unit): Job {
    return complianceScope.launch(Dispatchers.Main) {
        // A zero or negative time does not wait; cancelling the returned Job during the delay
        // keeps the block from running.
        delay(time)
        block.invoke()
    }
}
