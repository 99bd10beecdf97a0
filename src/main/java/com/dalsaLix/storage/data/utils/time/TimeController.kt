/*
 * Static entry point that forwards every time query and time-shifting command to the TimeProvider
 * Koin supplies, so Java can call it through @JvmStatic without holding a reference. Koin must be
 * started before the first call.
 */
package com.dalsaLix.storage.data.utils.time

import com.dalsaLix.storage.domain.utils.time.TimeProvider
import java.time.LocalDate
import java.util.Calendar
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object TimeController : KoinComponent {
    /**
     * Resolved lazily on first access, then reused for the object's lifetime.
     */
    private val timeProvider: TimeProvider by inject()

    @JvmStatic
    fun currentTimeMillis(): Long = timeProvider.currentTimeMillis()

    @JvmStatic
    fun localDateNow(): LocalDate = timeProvider.localDate()

    @JvmStatic
    fun calendar(): Calendar = timeProvider.calendar()

    @JvmStatic
    fun getFormattedStatus(): String = timeProvider.getFormattedStatus()

    @JvmStatic
    fun setTargetDate(date: LocalDate) = timeProvider.setTargetDate(date)

    @JvmStatic
    fun setOffsetDays(days: Int) = timeProvider.setOffsetDays(days)

    @JvmStatic
    fun reset() = timeProvider.reset()
}
