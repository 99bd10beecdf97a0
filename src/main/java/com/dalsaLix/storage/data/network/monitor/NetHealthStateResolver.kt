package com.dalsaLix.storage.data.network.monitor

import java.util.concurrent.TimeUnit

/**
 * Вычисления состояния блокировки бэкенда.
 */
object NetHealthStateResolver {

    /** Бэкенд считается заблокированным, если серия сбоев [streak] достигла порога. */
    fun isBlocked(streak: Int, threshold: Int = 3): Boolean =
        streak >= threshold.coerceAtLeast(1)

    /** Дней в текущем эпизоде блокировки, либо [fallback], если эпизод не открыт. */
    fun daysBlocked(since: Long, fallback: Int, now: Long): Int =
        if (since > 0) elapsedDays(since, now) else fallback

    /** Часов с конца последнего эпизода блокировки: 0 — эпизод открыт, -1 — эпизодов не было. */
    fun blockedAgoHours(sinceTime: Long, endTime: Long, now: Long): Int {
        // An open episode reports 0 whatever its end time.
        if (sinceTime > 0) return 0
        if (endTime <= 0) return -1
        // A clock moved backwards clamps to 0. An end 90 minutes ago gives 1.
        return ((now - endTime).coerceAtLeast(0L) / HOUR_MS).toInt()
    }

    /** Часов с последнего успешного ответа бэкенда, не более 87600; -1 — успехов не было. */
    fun backendOkAgoHours(lastOkTime: Long, now: Long): Int {
        if (lastOkTime <= 0) return -1
        // 87600 hours equals 3650 days, matching the cap in elapsedDays.
        return ((now - lastOkTime).coerceAtLeast(0L) / HOUR_MS).toInt().coerceAtMost(87600)
    }

    /** Полных суток между [since] и [now], не более 3650. */
    fun elapsedDays(since: Long, now: Long): Int =
        ((now - since).coerceAtLeast(0L) / DAY_MS).toInt().coerceAtMost(3650)

    private val HOUR_MS = TimeUnit.HOURS.toMillis(1)
    private val DAY_MS = TimeUnit.DAYS.toMillis(1)
}
