package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data of a failed envelope, e.g. {"error": "invalid_grant", "error_description": .., "msg": ..}.
 */
@Serializable
data class ApiError(
    val error: String? = null,
    @SerialName("error_description") val description: String? = null,
    @SerialName("msg") val message: String? = null,
) {
    fun error() = error

    fun code() = error

    fun description() = description

    fun message() = message
}
