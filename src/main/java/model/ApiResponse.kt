package model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The server envelope: {"success": .., "data": .., "meta": {"now": seconds}}.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val meta: JsonElement? = null,
)
