/*
 * Supplies the real device clock with no shift: current milliseconds, today's date, a fresh
 * default Calendar and a fixed status label.
 */
package com.dalsaLix.storage.data.utils.time

import com.dalsaLix.storage.domain.utils.time.TimeProvider
import java.time.LocalDate
import java.util.Calendar

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    override fun localDate(): LocalDate = LocalDate.now()

    override fun calendar(): Calendar = Calendar.getInstance()

    override fun getFormattedStatus(): String = "Real time"
}
