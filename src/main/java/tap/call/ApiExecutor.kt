/*
 * Executes an ApiCall on the IO dispatcher. A new OkHttp call is built from the request's own
 * client, the response is parsed and then closed, and any failure can be replaced by the call's
 * handler before it reaches the caller.
 */
package tap.call

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import log.Logger
import okhttp3.Call
import request.BaseRequest
import response.CallFactory
import tap.response.ResponseHandler
import tap.response.ResponseParser
import java.io.IOException

object ApiExecutor {
    /**
     * Sends the call on the IO dispatcher; onSuccess runs there before the result is returned.
     */
    suspend fun <T : Any> execute(call: ApiCall<T>, onSuccess: ((T) -> Unit)? = null): Result<T> =
        withContext(Dispatchers.IO) {
            val request = call.request
            run(request, CallFactory(request.client()).newCall(request.toRequest()), call.bodyParser, call.responseHandler)
                .onSuccess { onSuccess?.invoke(it) }
        }

    internal fun <T : Any> run(
        request: BaseRequest,
        okCall: Call,
        parser: ResponseParser<T>,
        handler: ResponseHandler<Any>?,
    ): Result<T> {
        Logger.d("TapHttp", "${request.method()} ${request.requestUrl()} ${request.describeForm()}")
        val result = try {
            // use closes the response even when parse throws; only IOException becomes a failure
            // here, and other exceptions propagate.
            okCall.execute().use { parser.parse(it) }
        } catch (e: IOException) {
            Result.failure(e)
        }
        // A success is returned unchanged, so the handler only ever sees failures.
        val error = result.exceptionOrNull() ?: return result
        return Result.failure(handler?.mapError(error) ?: error)
    }
}
