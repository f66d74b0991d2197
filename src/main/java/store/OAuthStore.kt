package store

import account.AccessToken
import login.LoginManager

/**
 * The login module as seen by the anti-addiction flow. LoginManager throws until it is
 * initialised, which is when OAuth counts as disabled.
 */
object OAuthStore {
    val isOAuthEnabled: Boolean
        get() = runCatching { LoginManager.instance.currentUser }.isSuccess

    fun localAccessToken(): AccessToken? =
        runCatching { LoginManager.instance.currentUser?.accessToken }.getOrNull()

    fun hasLocalAccessToken(token: AccessToken?): Boolean = (token ?: localAccessToken()) != null
}
