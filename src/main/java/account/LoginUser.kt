package account

import kotlinx.serialization.Serializable

/**
 * The saved account: the whole token plus the profile fetched with it.
 */
@Serializable
data class LoginUser(
    val accessToken: AccessToken,
    val openId: String,
    val name: String? = null,
    val avatar: String? = null,
    val nickname: String? = null,
    val email: String? = null,
)
