package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compliance result of a verified user: whether play is restricted, the seconds left today and
 * the texts of the reminder.
 */
@Serializable
class RealNameResult(
    val restricted: Boolean = false,
    @SerialName("remaining_seconds") val remainingSeconds: Int = 0,
    val title: String? = null,
    val content: String? = null
)
