/*
 * Adult-check flag; a response without passed decodes as false.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
class AdultCheck(val passed: Boolean = false)
