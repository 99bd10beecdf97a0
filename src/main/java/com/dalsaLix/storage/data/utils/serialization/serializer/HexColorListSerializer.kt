/*
 * Converts a list of Int colors to and from a list of hex strings. With JSON it reads and builds
 * the JsonArray directly; with other formats it delegates to a list-of-String serializer. Both
 * paths share the same parse and format helpers.
 */
package com.dalsaLix.storage.data.utils.serialization.serializer

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * [KSerializer] which taking list of [Int] params as hex string
 * and formats to string like "0xFFFFFFFF"
 */
@OptIn(ExperimentalSerializationApi::class)
internal object HexColorListSerializer : KSerializer<List<Int>> {
    private val delegateSerializer = ListSerializer(String.serializer())
    override val descriptor: SerialDescriptor = delegateSerializer.descriptor

    override fun deserialize(decoder: Decoder): List<Int> {
        if (decoder is JsonDecoder) {
            // The cast to JsonArray means any non-array element throws ClassCastException.
            return (decoder.decodeJsonElement() as JsonArray).map { el ->
                parseHexColor(el.jsonPrimitive.content)
            }
        }
        return delegateSerializer.deserialize(decoder).map { parseHexColor(it) }
    }

    override fun serialize(encoder: Encoder, value: List<Int>) {
        if (encoder is JsonEncoder) {
            val json = JsonArray(value.map { JsonPrimitive(formatHexColor(it)) })
            encoder.encodeJsonElement(json)
            return
        }
        delegateSerializer.serialize(encoder, value.map { formatHexColor(it) })
    }

    /**
     * Strips an optional 0x or 0X prefix. Parsing as Long and then truncating lets values above
     * Int.MAX_VALUE survive, so FFFFFFFF becomes -1.
     */
    private fun parseHexColor(s: String) = s.removePrefix("0x").removePrefix("0X").toLong(16).toInt()
    /**
     * toUInt keeps negative values unsigned, so -1 becomes 0xFFFFFFFF, and padding turns 255 into
     * 0x000000FF.
     */
    private fun formatHexColor(i: Int) = "0x" + i.toUInt().toString(16).uppercase().padStart(8, '0')
}
