package account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MAC token issued by /oauth2/v1/token. Login signs with token, compliance with kid.
 */
@Serializable
data class AccessToken(
    @SerialName("kid") val kid: String,
    @SerialName("access_token") val token: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("scope") val scopes: Set<String> = emptySet(),
)
