package app.crash

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * A main dispatcher on the given handler, doing its work through the coroutines library's
 * handler dispatcher. invokeOnTimeout is overridden because PluginBase, being Java, does not
 * inherit Delay's default body.
 */
@OptIn(InternalCoroutinesApi::class)
class HandlerPlugin(handler: Handler) : PluginBase(null) {
    private val dispatcher = handler.asCoroutineDispatcher()
    private val delay = dispatcher as Delay

    override val immediate: MainCoroutineDispatcher
        get() = dispatcher.immediate

    override fun isDispatchNeeded(context: CoroutineContext) = dispatcher.isDispatchNeeded(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) = dispatcher.dispatch(context, block)

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
        delay.scheduleResumeAfterDelay(timeMillis, continuation)

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        delay.invokeOnTimeout(timeMillis, block, context)
}
