/*
 * Gives a fresh random UUID string for each session id.
 */
package session

import java.util.UUID

object SessionUtils {
    @JvmStatic
    fun generateSessionId() = UUID.randomUUID().toString()
}
