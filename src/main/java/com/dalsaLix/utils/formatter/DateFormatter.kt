package com.dalsaLix.utils.formatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats and parses dates with the app's fixed patterns.
 */
object DateFormatter {

    enum class DateType(val format: String) {
        /** Server timestamps, read in UTC. */
        ISO("yyyy-MM-dd'T'HH:mm:ss"),
        ISO_8601("yyyy-MM-dd'T'HH:mm:ssXXX"),
        ONLY_TIME("HH:mm"),
        ONLY_DATE("d MMMM yyyy"),
        DATE_DOTS("dd.MM.yyyy"),
        DATE_DOTS_AND_TIME("dd.MM.yyyy HH:mm"),
    }

    /** In the device's language. */
    fun format(type: DateType, date: Date): String = SimpleDateFormat(type.format, Locale.getDefault()).format(date)

    /** In English digits and names, e.g. for data sent to a server. */
    fun formatLocaleIndependent(pattern: DateType, date: Date): String = SimpleDateFormat(pattern.format, Locale.US).format(date)

    /** Throws ParseException when text doesn't match the pattern. */
    fun parse(type: DateType, text: String): Date = SimpleDateFormat(type.format, Locale.US).apply {
        if (type == DateType.ISO) timeZone = TimeZone.getTimeZone("UTC")
    }.parse(text)!!
}
