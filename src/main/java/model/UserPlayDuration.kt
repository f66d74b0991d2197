/*
 * One user's seconds played; duration is var for in-place updates.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class UserPlayDuration(val userId: String, var duration: Long)
