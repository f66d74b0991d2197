package tap.response

import exception.ApiException
import kotlinx.serialization.json.JsonObject
import log.Logger
import model.ApiResponse
import oauth.OAuthException

/**
 * Turns the failures of a request into what callers check: an ApiError that names an error
 * becomes an OAuthException. The source names the request in the log.
 */
open class ResponseHandler<out T : Any>(private val source: String? = null) {
    open fun handle(resp: ApiResponse<JsonObject>?): Result<T>? = null

    open fun mapError(t: Throwable): Throwable {
        Logger.e("TapHttp", source, t)
        return if (t is ApiException && !t.error.error.isNullOrEmpty()) OAuthException(t.httpCode, t.error) else t
    }
}
