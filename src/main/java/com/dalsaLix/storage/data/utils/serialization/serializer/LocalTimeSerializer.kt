/*
 * Encodes LocalTime as an HH:mm string, and reads back either that form or the ISO local-time
 * form.
 */
package com.dalsaLix.storage.data.utils.serialization.serializer

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Kotlin [KSerializer] for [LocalTime]
 */
internal object LocalTimeSerializer : KSerializer<LocalTime> {

    /**
     * Two-digit hour from 00 to 23 and minutes only.
     */
    private val timeFormatBasic = DateTimeFormatter.ofPattern("HH:mm")
    private val timeFormatIso = DateTimeFormatter.ISO_LOCAL_TIME

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalTime) {
        // Seconds and nanoseconds are dropped on output, so 09:30:45 is written as 09:30.
        encoder.encodeString(value.format(timeFormatBasic))
    }

    override fun deserialize(decoder: Decoder): LocalTime {
        val timeString = decoder.decodeString()

        return try {
            // HH:mm is tried first. A string such as 09:30:45 fails that format and falls through
            // to ISO parsing, which throws if it also fails.
            LocalTime.parse(timeString, timeFormatBasic)
        } catch (e: DateTimeParseException) {
            LocalTime.parse(timeString, timeFormatIso)
        }
    }

}
