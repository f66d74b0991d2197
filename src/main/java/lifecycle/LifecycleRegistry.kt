/*
 * Attaches one ActivityLifecycleCallbacks to the Application only while at least one listener is
 * registered. Started and stopped events drive a counter that becomes game enter and leave events,
 * while resumed and paused pass straight through.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Forwards the application's activity events to the registered listeners. The game is entered
 * when the first activity starts and left when the last one stops; an activity already started
 * when the first listener registers leaves the game when it stops.
 */
object LifecycleRegistry {
    /**
     * Copy-on-write means dispatch iterates a snapshot, so listeners may register or unregister
     * during a callback.
     */
    private val listeners = CopyOnWriteArraySet<AppLifecycleListener>()

    private var startedActivities = 0

    @Synchronized
    fun register(listener: AppLifecycleListener) {
        if (listeners.isEmpty()) {
            startedActivities = 0
            application().registerActivityLifecycleCallbacks(callbacks)
        }
        listeners.add(listener)
    }

    @Synchronized
    fun unregister(listener: AppLifecycleListener) {
        // Detaches only when this call really removed a listener and left the set empty; an
        // unknown listener changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            application().unregisterActivityLifecycleCallbacks(callbacks)
        }
    }

    private fun application() = TapTapKit.context.applicationContext as Application

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Post-increment compares the old count: 0 becomes 1 and fires onGameEnter, while a
            // second activity (1 to 2) fires nothing.
            if (startedActivities++ == 0) {
                listeners.forEach { it.onGameEnter(activity) }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Clamped at 0 because an activity that started before registration stops while the
            // count is 0, which would otherwise go to -1.
            startedActivities = maxOf(startedActivities - 1, 0)
            if (startedActivities == 0) {
                listeners.forEach { it.onGameLeave(activity) }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            listeners.forEach { it.onActivityResumed(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            listeners.forEach { it.onActivityPaused(activity) }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
