package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Global real-name config: the texts the real-name dialog shows for each verification state.
 */
@Serializable
data class VerifyConfig(
    @SerialName("tap_login_enabled") val tapLoginEnabled: Boolean? = null,
    val status: Status? = null
) {
    @Serializable
    data class Status(
        val authed: StatusText? = null,
        val unauthed: StatusText? = null,
        val waiting: StatusText? = null
    )

    @Serializable
    data class StatusText(
        val title: String = "",
        @SerialName("html_content") val htmlContent: String = "",
        val content: String = ""
    )
}
