package json

import kotlinx.serialization.json.Json

/**
 * The one JSON format: unknown keys are skipped and default values are written.
 */
object JsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun codec() = json

    fun getCodec() = json
}
