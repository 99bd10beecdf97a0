/*
 * Decides when the connection hint may be shown, and returns a new ConnectionHintState after the
 * user sees or snoozes it.
 */
package com.dalsaLix.storage.domain.model.banner

import java.util.concurrent.TimeUnit

object ConnectionHintSchedule {
    private val SNOOZE_DAYS = listOf(3, 7, 14, 30)

    fun canRaise(
        state: ConnectionHintState,
        now: Long,
        today: Long,
        startedAt: Long
    ): Boolean {
        // The hint also waits fourteen days after startedAt, unless startedAt is not positive.
        return !isRetired(state) &&
                now >= state.snoozedUntil &&
                state.seenDay != today &&
                (startedAt <= 0L || now >= startedAt + TimeUnit.DAYS.toMillis(14))
    }

    fun onSeen(state: ConnectionHintState, now: Long): ConnectionHintState {
        return state.copy(seenDay = now)
    }

    fun onNotNow(state: ConnectionHintState, now: Long): ConnectionHintState {
        if (isRetired(state)) return state
        // At count 0 this snoozes 3 days; at count 4 it snoozes none and reaches 5, which retires
        // the hint.
        return state.copy(
            notNowCount = state.notNowCount + 1,
            snoozedUntil = now + TimeUnit.DAYS.toMillis(SNOOZE_DAYS.getOrElse(state.notNowCount) { 0 }.toLong())
        )
    }

    fun isRetired(state: ConnectionHintState): Boolean = state.notNowCount > SNOOZE_DAYS.size
}
