package exception

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Watches successful envelopes and keeps the offset of the server clock ("meta.now", seconds)
 * from the local one, so request signatures carry the server's time.
 */
object ResponseMonitor {
    @Volatile
    var serverTimeOffsetSec = 0L
        private set

    fun onSuccess(meta: JsonElement?) {
        val now = ((meta as? JsonObject)?.get("now") as? JsonPrimitive)?.longOrNull ?: return
        serverTimeOffsetSec = now - System.currentTimeMillis() / 1000
    }
}
