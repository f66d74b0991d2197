package exception

import model.ApiError
import model.ApiResponse

/** The server answered with an ApiError. */
class ApiException(val httpCode: Int, response: ApiResponse<*>?, val error: ApiError) :
    Exception(error.message ?: error.error)
