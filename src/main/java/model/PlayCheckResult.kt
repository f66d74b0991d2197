package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heartbeat answer: the seconds of play left and the texts shown when none are left.
 */
@Serializable
class PlayCheckResult(
    @SerialName("remaining_seconds") val remainingSeconds: Int = 0,
    val title: String? = null,
    val content: String? = null
)
