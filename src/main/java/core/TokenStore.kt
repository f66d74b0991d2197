package core

import token.TokenHolder

/**
 * The anti-addiction token sent in the X-TAP-Anti-Addiction-Token header.
 */
object TokenStore {
    fun currentToken(): Token? = TokenHolder.getToken()?.let { Token(it.accessToken) }

    class Token(val token: String)
}
