/*
 * Runs one request on the IO dispatcher and maps its response through the parser into a Result,
 * with a deadline on the whole call.
 */
package call

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import request.BaseRequest
import response.CallFactory
import tap.call.ApiExecutor
import tap.response.ResponseParser
import java.util.concurrent.TimeUnit

/** A request whose whole call, connecting included, must end within the timeout. */
class AwaitRequest<T : Any>(
    private val request: BaseRequest,
    private val parser: ResponseParser<T>,
    private val factory: CallFactory,
) {
    suspend fun awaitResult(timeoutMillis: Long): Result<T> = withContext(Dispatchers.IO) {
        val call = factory.newCall(request.toRequest())
        // OkHttp's call timeout spans resolving, connecting, writing and reading together, and it
        // is set before ApiExecutor runs the call.
        call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        ApiExecutor.run(request, call, parser, request.responseHandler())
    }
}
