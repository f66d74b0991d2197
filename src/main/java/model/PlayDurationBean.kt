package model

import kotlinx.serialization.Serializable

/**
 * Seconds played on this device and per user.
 */
@Serializable
data class PlayDurationBean(
    var deviceDuration: Long = 0L,
    val userDurations: MutableList<UserPlayDuration> = mutableListOf()
)
