package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A real-name verification outcome: status is "pass", "waiting" or any other value for a
 * rejection. code is filled in locally by the age check.
 */
@Serializable
class VerifyResult(
    val status: String = "",
    @SerialName("anti_addiction_token") val accessToken: String = ""
) {
    var code: Int = -1
}
