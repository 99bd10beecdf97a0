/*
 * Contract for supplying the current time, date, calendar and a status string; date overrides and
 * reset default to no-ops.
 */
package com.dalsaLix.storage.domain.utils.time

import java.time.LocalDate
import java.util.Calendar

interface TimeProvider {
    fun currentTimeMillis(): Long

    fun localDate(): LocalDate

    fun getFormattedStatus(): String

    fun calendar(): Calendar

    fun setTargetDate(date : LocalDate) {}

    fun setOffsetDays(offset : Int){}

    fun reset() {}
}
