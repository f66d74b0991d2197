package lifecycle

import android.app.Activity
import android.content.Context

/**
 * Activity and game foreground events forwarded by LifecycleRegistry.
 */
interface AppLifecycleListener {
    fun onActivityResumed(activity: Activity) {}

    fun onActivityPaused(activity: Activity) {}

    fun onGameEnter(context: Context) {}

    fun onGameLeave(context: Context) {}
}
