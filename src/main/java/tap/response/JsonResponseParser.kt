/*
 * Turns an OkHttp response into a Result by decoding the body as an ApiResponse envelope whose
 * data is a JSON object. For a 2xx response, an optional handler may supply the result first.
 * Otherwise a true success flag hands data to the caller's parser, a false flag tries to read data
 * as an ApiError, and anything else becomes a ServerException with the raw body. For other
 * statuses, an ApiException comes only from an envelope with success false and an ApiError with a
 * non-empty message. Decode errors are logged and treated as no envelope.
 */
package tap.response

import exception.ApiException
import exception.ParseException
import exception.ResponseMonitor
import exception.ServerException
import json.JsonProvider
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement
import log.Logger
import model.ApiError
import model.ApiResponse
import okhttp3.Response
import kotlinx.serialization.json.JsonObject

internal class JsonResponseParser<out DataBean : Any>(
    private val handler: ResponseHandler<DataBean>? = null,
    private val parser: (JsonObject?) -> DataBean?
) : ResponseParser<DataBean> {

    override fun parse(response: Response): Result<DataBean> {
        val httpCode = response.code
        if (response.isSuccessful) {
            val payload = response.body?.string()
            // A null or empty body and malformed JSON all leave resp null, which later ends in the
            // ServerException branch.
            val resp = if (payload.isNullOrEmpty()) null else try {
                JsonProvider.json.decodeFromString<ApiResponse<JsonObject>>(payload)
            } catch (e: Exception) {
                Logger.e("TapJson", throwable = e)
                null
            }
            // A handler may take over the result before the default parsing
            if (handler != null) {
                // A null from the handler means it declines, so default parsing continues; the
                // handler may also receive a null resp.
                handler.handle(resp)?.let { return it }
            }
            return when {
                resp?.success == true -> {
                    ResponseMonitor.onSuccess(resp.meta)
                    // A null from the parser, such as when data is missing, becomes a
                    // ParseException instead of a success.
                    val data = parser(resp.data)
                        ?: return Result.failure(ParseException(httpCode, resp))
                    Result.success(data)
                }

                resp?.success == false -> {
                    val error = resp.data?.let { element ->
                        try {
                            JsonProvider.json.decodeFromJsonElement<ApiError>(element)
                        } catch (e: Exception) {
                            Logger.e("TapJson", throwable = e)
                            null
                        }
                    }
                    if (error != null) {
                        Result.failure(ApiException(httpCode, resp, error))
                    } else {
                        // When data is absent or does not decode as an ApiError, the raw body is
                        // kept instead.
                        Result.failure(ServerException(httpCode, payload))
                    }
                }

                else -> Result.failure(ServerException(httpCode, payload))
            }
        } else {
            val payload = response.body?.string()
            val resp = if (payload.isNullOrEmpty()) null else try {
                JsonProvider.json.decodeFromString<ApiResponse<JsonObject>>(payload)
            } catch (e: Exception) {
                Logger.e("TapJson", throwable = e)
                null
            }
            if (resp != null && !resp.success) {
                val error = resp.data?.let { element ->
                    try {
                        JsonProvider.json.decodeFromJsonElement<ApiError>(element)
                    } catch (e: Exception) {
                        Logger.e("TapJson", throwable = e)
                        null
                    }
                }
                // Unlike the 2xx path, an ApiError with a null or empty message is not enough
                // here.
                if (error != null && !error.message.isNullOrEmpty()) {
                    return Result.failure(ApiException(httpCode, resp, error))
                }
            }
            // Covers empty bodies, undecodable JSON, success true on an error status and unusable
            // error data.
            return Result.failure(ServerException(httpCode, payload))
        }
    }
}
