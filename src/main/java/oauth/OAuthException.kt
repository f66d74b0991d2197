package oauth

import model.ApiError

/** An OAuth error answer of the server, such as invalid_grant, invalid_time or invalid_client. */
class OAuthException(val httpCode: Int, val response: ApiError) : Exception(response.message ?: response.error) {
    fun errorBody() = response

    fun detail() = response
}
