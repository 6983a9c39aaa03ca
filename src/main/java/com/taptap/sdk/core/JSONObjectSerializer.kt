/*
 * Lets kotlinx.serialization handle org.json JSONObject values by writing each object as its JSON
 * text in one string primitive and parsing that text back on decode.
 */
package com.taptap.sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

object JSONObjectSerializer : KSerializer<JSONObject> {
    /**
     * The STRING kind makes formats treat the value as a plain string, so JSON output holds
     * quoted, escaped text rather than a nested object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("JSONObject", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: JSONObject) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): JSONObject {
        // Malformed text makes the JSONObject constructor throw JSONException.
        return JSONObject(decoder.decodeString())
    }
}
