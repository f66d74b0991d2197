package login.bean

import account.AccessToken

/**
 * One login attempt's outcome. redirectUri is the full redirect URL; its name query feeds the
 * logged-in tip.
 */
data class LoginResult(
    val state: String?,
    val isCancelled: Boolean,
    val error: String?,
    val code: String?,
    val accessToken: AccessToken?,
    val redirectUri: String?,
)
