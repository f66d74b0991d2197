package tap.response

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import request.BaseRequest

/** A POST sends its JSON body, or "{}" when it has none; other methods send no body. */
open class RequestBodyFactory {
    open fun create(request: BaseRequest): RequestBody? {
        if (request.method() != "POST") return null
        return (request.jsonBody()?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
    }
}
