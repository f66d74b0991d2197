/*
 * Builds Android Handlers for a Looper, optionally asynchronous, and wraps one async Handler on
 * the main Looper in a HandlerPlugin. Async handlers are made by reflection: through
 * Handler.createAsync on API 28 and above, and through the hidden three-argument constructor below
 * it.
 */
@file:JvmName("HandlerFactory")

package app.crash

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

@Volatile
private var choreographer: Choreographer? = null

@VisibleForTesting
fun createHandler(looper: Looper, async: Boolean) = if (async) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Handler::class.java.getDeclaredMethod(
            "createAsync",
            Looper::class.java,
        )
            .invoke(null, looper) as Handler
    } else try {
        // The constructor is looked up as (Looper, Callback, boolean) and called with async set to
        // true. Only NoSuchMethodException falls back to a plain Handler; other reflection errors
        // propagate to the caller.
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType,
        ).newInstance(looper, null, true)
    } catch (e: NoSuchMethodException) {
        // Hidden constructor absent. Fall back to non-async constructor.
        Handler(looper)
    }
} else {
    Handler(looper)
}

/**
 * If building the Handler or the plugin throws, runCatching makes this null instead of failing
 * class initialization.
 */
@JvmField
val mainDispatcher = runCatching {
    HandlerPlugin(createHandler(Looper.getMainLooper(), true))
}.getOrNull()
