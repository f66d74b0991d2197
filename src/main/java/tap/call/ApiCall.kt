/*
 * Holds a request together with the parser for its response and an optional error handler.
 */
package tap.call

import request.BaseRequest
import tap.response.ResponseHandler
import tap.response.ResponseParser

class ApiCall<T : Any>(
    val request: BaseRequest,
    val bodyParser: ResponseParser<T>,
    val responseHandler: ResponseHandler<T>? = null,
)
