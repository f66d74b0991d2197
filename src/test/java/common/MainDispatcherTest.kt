/*
 * Checks the main-thread coroutine setup on Robolectric's paused main looper: the async flag
 * createHandler puts on sent messages, mainDispatcher's dispatch, delay and timeout as the looper
 * clock advances, and the API-level gate on PreHandlerUncaughtHandler's lookup. Nothing posted
 * runs until ShadowLooper idles the looper, so each assertion follows an explicit idle step.
 */
package common

import android.os.Build
import android.os.Looper
import android.os.Message
import app.crash.PreHandlerUncaughtHandler
import app.crash.createHandler
import app.crash.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {
    private val main = Looper.getMainLooper()

    @Test
    fun createHandlerSetsAsync() {
        // Only the flag is checked: true must mark the message asynchronous, false must leave it
        // plain.
        val async = Message.obtain().also { createHandler(main, true).sendMessage(it) }
        val plain = Message.obtain().also { createHandler(main, false).sendMessage(it) }
        assertTrue(async.isAsynchronous)
        assertFalse(plain.isAsynchronous)
        // Drains both queued messages so they don't run inside a later test.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun mainDispatcherRunsOnMainLooperWithDelayAndTimeout() {
        val scope = CoroutineScope(mainDispatcher!!)
        val steps = mutableListOf<String>()
        var timedOut: String? = "pending"
        scope.launch {
            steps += if (Looper.myLooper() === main) "main" else "other"
            delay(1000)
            steps += "delayed"
        }
        scope.launch { timedOut = withTimeoutOrNull(500) { delay(1000); "late" } }
        // launch only posts to the main looper, so neither block has started yet.
        assertEquals(emptyList<String>(), steps)
        // Runs what is due now: the first block records "main" and suspends in delay(1000), and
        // the second suspends in its timeout.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("main"), steps)
        // At 500 ms the timeout fires before the inner 1000 ms delay ends, so withTimeoutOrNull
        // returns null.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertNull(timedOut)
        // Another 500 ms reaches 1000 ms and resumes the first block.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(listOf("main", "delayed"), steps)
        scope.cancel()
    }

    @Test
    fun preHandlerIsLookedUpOnlyOnApi26And27() {
        val sdk = Build.VERSION.SDK_INT
        try {
            for (level in 25..28) {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
                val handler = PreHandlerUncaughtHandler()
                handler.handleException(EmptyCoroutineContext, RuntimeException("boom"))
                // This JVM's Thread has no pre-handler, so a lookup leaves null behind.
                val lookedUp = ReflectionHelpers.getField<Any?>(handler, "preHandler") == null
                // Levels 25 and 28 must leave the field untouched; 26 and 27 must look it up.
                assertEquals("API $level", level in 26..27, lookedUp)
            }
        } finally {
            // SDK_INT is static, so it is restored even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
