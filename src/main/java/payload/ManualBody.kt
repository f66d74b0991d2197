/*
 * Request body with required name and id_card fields.
 */
package payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ManualBody(val name: String, @SerialName("id_card") val idCard: String)
