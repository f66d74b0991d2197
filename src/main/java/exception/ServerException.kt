package exception

/** A response that is neither a successful envelope nor an ApiError; keeps the raw payload. */
class ServerException(val httpCode: Int, val payload: String?) :
    Exception("httpCode=$httpCode, payload=$payload")
