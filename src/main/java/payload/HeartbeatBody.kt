/*
 * Heartbeat request body, serialized as {"sdk_version": ...}.
 */
package payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class HeartbeatBody(@SerialName("sdk_version") val sdkVersion: String)
