package login.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data of the profile and basic-info responses.
 */
@Serializable
data class UserProfile(
    @SerialName("openid") val openId: String,
    val name: String? = null,
    val avatar: String? = null,
    val nickname: String? = null,
    val email: String? = null,
)
