/*
 * Request body with one required token field.
 */
package payload

import kotlinx.serialization.Serializable

@Serializable
class UpgradeBody(val token: String)
