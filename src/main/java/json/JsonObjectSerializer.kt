/*
 * Bridges org.json and kotlinx.serialization through JSON text: each direction prints one model
 * and parses it into the other. Both directions cast to JsonEncoder or JsonDecoder, so any
 * non-Json format throws ClassCastException.
 */
package json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Writes an org.json JSONObject as a JSON object and reads it back.
 */
object JsonObjectSerializer : KSerializer<JSONObject> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: JSONObject) {
        (encoder as JsonEncoder).encodeJsonElement(Json.parseToJsonElement(value.toString()))
    }

    /**
     * JSONObject throws JSONException when the decoded element is not an object, such as an array.
     */
    override fun deserialize(decoder: Decoder): JSONObject =
        JSONObject((decoder as JsonDecoder).decodeJsonElement().toString())
}
