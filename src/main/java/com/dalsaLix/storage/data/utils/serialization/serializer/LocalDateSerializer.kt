/*
 * Encodes LocalDate as a plain string in ISO local-date form (year-month-day) and parses it back
 * with the same formatter, so a round trip is lossless. Input in any other form makes
 * LocalDate.parse throw DateTimeParseException.
 */
package com.dalsaLix.storage.data.utils.serialization.serializer

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Kotlin [KSerializer] for [LocalDate]
 */
object LocalDateSerializer : KSerializer<LocalDate> {

    private val dateFormat = DateTimeFormatter.ISO_LOCAL_DATE

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) {
        encoder.encodeString(value.format(dateFormat))
    }

    override fun deserialize(decoder: Decoder): LocalDate {
        return LocalDate.parse(decoder.decodeString(), dateFormat)
    }

}
