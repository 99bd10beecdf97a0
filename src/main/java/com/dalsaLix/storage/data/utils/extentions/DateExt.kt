/*
 * Time helpers on the TimeController clock in epoch milliseconds. The "ago" checks subtract a date
 * from now and compare the gap with a threshold, the day checks compare calendar dates in the
 * system zone, and the rest parse ISO-8601 periods, shift temporals and turn UTC date and time
 * into local. Receiver and infix forms call the two-argument functions, and their JvmName keeps
 * the JVM signatures from clashing.
 */
package com.dalsaLix.storage.data.utils.extentions

import com.dalsaLix.storage.data.utils.time.TimeController
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.Temporal
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

fun now(): Long = TimeController.currentTimeMillis()

/**
 * Uses the absolute gap, so a date that far in the future also counts, while a gap exactly equal
 * to the interval returns false.
 */
fun isSafeSecondsAgo(seconds: Long, date: Long): Boolean =
    Math.abs(now() - date) > TimeUnit.SECONDS.toMillis(seconds)

/**
 * There is no abs here, so a future date gives a negative gap and returns false.
 */
fun isMinutesAgo(minutes: Long, date: Long): Boolean {
    return now() - date > TimeUnit.MINUTES.toMillis(minutes)
}

fun isHoursAgo(hours: Long, date: Long): Boolean {
    return now() - date > TimeUnit.HOURS.toMillis(hours)
}

/** `hours isHoursAgo date`, as the repositories write it. */
@JvmName("isHoursAgoInfix")
infix fun Long.isHoursAgo(date: Long): Boolean = isHoursAgo(this, date)

fun isDayAgo(date: Long): Boolean {
    return isDaysAgo(1, date)
}

fun isDaysAgo(days: Long, date: Long): Boolean {
    return now() - date > TimeUnit.DAYS.toMillis(days)
}

/**
 * Both instants become dates in the system default zone, so the answer can change with the device
 * zone.
 */
fun isTheSameDay(thisDay: Long, thatDay: Long): Boolean {
    return getLocalDate(thisDay) == getLocalDate(thatDay)
}

fun getLocalDate(date: Long): LocalDate {
    return Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate()
}

fun isToday(date: Long): Boolean {
    return isTheSameDay(date, now())
}

@JvmName("isTodayOf")
fun Long.isToday(): Boolean = isToday(this)

/** The receiver is the interval in seconds, as in isSafeSecondsAgo(seconds, date). */
@JvmName("isSafeSecondsAgoOf")
fun Long.isSafeSecondsAgo(date: Long): Boolean = isSafeSecondsAgo(this, date)

/**
 * Treats a month as 30 days and truncates, so 45 days gives 1 and 29 gives 0.
 */
fun TimeUnit.getFullMonths(duration: Int): Int {
    val days = toDays(duration.toLong()).toInt()
    return days / 30
}

/** Parses an ISO-8601 period into years, months and days, with weeks folded into days */
fun String.parsePeriod(): Triple<Int, Int, Int> {
    val text = this
    val matcher = Pattern.compile(
        "([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?",
        Pattern.CASE_INSENSITIVE
    ).matcher(text)
    // Rejects text with no year, month, week or day part, such as "P" alone.
    if (!matcher.matches() || matcher.start(2) < 0 && matcher.start(3) < 0 && matcher.start(4) < 0 && matcher.start(5) < 0) {
        throw Throwable("Text cannot be parsed to a period: $text")
    }
    try {
        val years = parseNumber(text, matcher.start(2), matcher.end(2))
        val months = parseNumber(text, matcher.start(3), matcher.end(3))
        val weeks = parseNumber(text, matcher.start(4), matcher.end(4))
        var days = parseNumber(text, matcher.start(5), matcher.end(5))
        // Weeks fold into days, so "P1Y2W3D" gives (1, 0, 17), and Math.addExact and multiplyExact
        // throw ArithmeticException on int overflow.
        days = Math.addExact(days, Math.multiplyExact(weeks, 7))
        return Triple(years, months, days)
    } catch (ex: NumberFormatException) {
        throw Throwable("Text cannot be parsed to a period: $text - $ex")
    }
}

private fun parseNumber(text: CharSequence, start: Int, end: Int): Int {
    // A group that did not match reports -1 for start and end, and it counts as 0.
    return if (start < 0 || end < 0) {
        0
    } else Integer.parseInt(text, start, end, 10)
}

@Suppress("UNCHECKED_CAST")
fun <T : Temporal> T.shift(forward: Boolean, amount: Long, unit: ChronoUnit): T {
    return if (forward) {
        this.plus(amount, unit) as T
    } else
        this.minus(amount, unit) as T
}

/**
 * A null time returns the input unchanged, and a null date falls back to today's UTC date. At
 * UTC+2, 23:00 UTC on one day gives 01:00 on the next.
 */
fun convertUtcDateAndTimeToLocal(utcDate: LocalDate?, utcTime: LocalTime?): Pair<LocalDate?, LocalTime?> {
    if (utcTime == null) {
        return Pair(utcDate, utcTime)
    }
    val dateTime: ZonedDateTime = LocalDateTime.of(
            utcDate ?: LocalDate.now(ZoneOffset.UTC),
            utcTime
        )
        .atZone(ZoneOffset.UTC)
        .withZoneSameInstant(ZoneId.systemDefault())
    return Pair(dateTime.toLocalDate(), dateTime.toLocalTime())
}

// Receiver forms that the callers use.
@JvmName("isDayAgoOf")
fun Long.isDayAgo(): Boolean = isDayAgo(this)

@JvmName("isTheSameDayAs")
fun Long.isTheSameDay(thatDay: Long): Boolean = isTheSameDay(this, thatDay)

@get:JvmName("isTodayValue")
val Long.isToday: Boolean
    get() = isToday(this)
