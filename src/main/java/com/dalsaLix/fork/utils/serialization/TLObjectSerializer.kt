/*
 * Encodes any TLObject as a JSON object by reflection, for logging only. Each readable public
 * field that is not static, not transient and not named in
 * FileLogSerializationHelper.privateFields becomes a key, and the class name goes under "_".
 * serializeValue converts values recursively, and nested TLObjects come back through this
 * serializer, so the whole object graph is walked. Null values, values whose class name matches
 * skipClasses, and fields whose read throws are left out. Decoding is not supported and always
 * throws.
 */
package com.dalsaLix.fork.utils.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.telegram.tgnet.TLObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object TLObjectSerializer : KSerializer<TLObject> {

    /**
     * Each entry is matched as a substring of the value's simple class name, so a ContextWrapper
     * value is skipped because it contains "Context".
     */
    private val skipClasses = listOf(
        "DispatchQueue",
        "AnimatedFileDrawable",
        "ColorStateList",
        "Context",
        "Handler",
        "Looper"
    )

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("TLObject")

    override fun serialize(encoder: Encoder, value: TLObject) {
        require(encoder is JsonEncoder)
        val jsonObject = buildJsonObject {
            // Nested class names keep Java's "$" separator, so org.telegram.tgnet.TLRPC$TL_error
            // is written as "TLRPC$TL_error".
            put("_", value.javaClass.name.removePrefix("org.telegram.tgnet."))
            // javaClass.fields returns only public fields, inherited ones included, so private
            // state never reaches the log.
            value.javaClass.fields.forEach inner@{ field ->
                if (!shouldSkipField(field)) {
                    field.isAccessible = true
                    try {
                        val fieldValue = field.get(value)
                        if (fieldValue != null && !shouldSkipClass(fieldValue.javaClass)) {
                            put(field.name, serializeValue(fieldValue))
                        }
                    } catch (e: Exception) {
                        // A field that cannot be read is dropped, and the loop goes on with the
                        // next field.
                        return@inner
                    }
                }
            }
        }
        encoder.encodeJsonElement(jsonObject)
    }

    override fun deserialize(decoder: Decoder): TLObject {
        throw NotImplementedError("Deserialization is not supported for TLObject")
    }

    private fun shouldSkipField(field: Field): Boolean {
        return field.name in FileLogSerializationHelper.privateFields ||
                Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)
    }

    private fun shouldSkipClass(c: Class<out Any>): Boolean {
        if (skipClasses.isEmpty())
            return false

        for (skip in skipClasses) {
            if (c.simpleName.contains(skip)) {
                return true
            }
        }

        return false
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun serializeValue(value: Any): JsonElement {
        return when (value) {
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is ByteArray -> JsonPrimitive(value.toHexString())
            is TLObject -> Json.encodeToJsonElement(TLObjectSerializer, value)
            is List<*> -> buildJsonArray {
                for (item in value) {
                    // Null elements are dropped, so a list holding a, null and b gives an array of
                    // two entries, and the indexes shift.
                    item?.let { add(serializeValue(it)) }
                }
            }

            is Array<*> -> buildJsonArray {
                for (item in value) {
                    item?.let { add(serializeValue(it)) }
                }
            }

            else -> JsonPrimitive(value.toString())
        }
    }
}
