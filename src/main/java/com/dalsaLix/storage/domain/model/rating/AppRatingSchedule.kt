/*
 * Decides when to show an app-rating prompt and moves the rating state forward through pure
 * functions that return new AppRatingState values. Before a positive rating, banner steps fall on
 * promptDays offsets from anchorTime, and each later step comes at least 24 hours after the
 * previous one finished. A rating of 4 or more sets positiveTime and switches to follow-ups on
 * followupDays offsets from that date, repeated every 365 days. Callers run ensureAnchor first,
 * then evaluate, then report outcomes through onBannerCompleted, onFollowupStarted and
 * onFollowupShown.
 */
package com.dalsaLix.storage.domain.model.rating

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Date-based app-rating schedule.
 * Follow-up days are counted from [AppRatingState.positiveTime] and repeat
 * yearly with the same offsets after [AppRatingConfig.followupDays] is exhausted.
 */
object AppRatingSchedule {

    /**
     * What evaluate returns: nothing due, a banner for the current prompt step, or a follow-up
     * slot given by its yearly cycle and its offset index.
     */
    sealed interface Action {
        data object None : Action
        data class Banner(val step: Int) : Action
        data class Followup(val cycle: Int, val index: Int) : Action
    }

    fun evaluate(
        state: AppRatingState,
        config: AppRatingConfig,
        nowMillis: Long,
        zone: ZoneId,
    ): Action {
        if (config.isDisabled || state.anchorTime == 0L) return Action.None
        // Reusing nextDueTime keeps evaluate and any scheduling of the next check in agreement;
        // null means no step remains.
        val due = nextDueTime(state, config, nowMillis, zone) ?: return Action.None
        if (nowMillis < due) return Action.None

        return if (state.positiveTime == 0L) {
            Action.Banner(state.promptStep)
        } else {
            val (cycle, index) = pendingFollowup(state, config, nowMillis, zone)
            Action.Followup(cycle, index)
        }
    }

    fun nextDueTime(
        state: AppRatingState,
        config: AppRatingConfig,
        nowMillis: Long,
        zone: ZoneId,
    ): Long? {
        if (config.isDisabled || state.anchorTime == 0L) return null

        if (state.positiveTime == 0L) {
            // Once promptStep passes the end of promptDays, getOrNull yields null and banners
            // stop.
            val days = config.promptDays.getOrNull(state.promptStep) ?: return null
            val due = dayStart(state.anchorTime, days, zone)
            // Example: promptDays [3, 7] puts step 1 at local midnight on day 7, but if step 0
            // finished at 22:00 on day 6, the 24-hour gap moves it to 22:00 on day 7.
            return if (state.promptStep == 0) due
            else max(due, state.promptStepDoneTime + MIN_GAP_MILLIS)
        }

        if (!config.isFollowupEnabled) return null
        val (cycle, index) = pendingFollowup(state, config, nowMillis, zone)
        // Example: followupDays [30, 90] with cycle 1 and index 0 is due at local midnight 395
        // days after the date of positiveTime.
        val due = dayStart(state.positiveTime, cycle * DAYS_PER_CYCLE + config.followupDays[index], zone)
        return max(due, state.followupLastTryTime + MIN_GAP_MILLIS)
    }

    fun ensureAnchor(state: AppRatingState, nowMillis: Long): AppRatingState =
        if (state.anchorTime == 0L || state.resetGeneration < 1) {
            AppRatingState(
                anchorTime = nowMillis,
                resetGeneration = 1,
            )
        } else state

    fun onBannerCompleted(
        state: AppRatingState,
        rating: Int?,
        nowMillis: Long,
    ): AppRatingState = if (rating != null && rating >= POSITIVE_THRESHOLD) {
        state.copy(positiveTime = nowMillis)
    } else {
        state.copy(promptStep = state.promptStep + 1, promptStepDoneTime = nowMillis)
    }

    fun onFollowupStarted(
        state: AppRatingState,
        config: AppRatingConfig,
        action: Action.Followup,
        nowMillis: Long,
    ): AppRatingState {
        // Failures count consecutive starts of the same slot, and starting a different slot
        // restarts the count at 1.
        val sameAttempt = state.followupCycle == action.cycle && state.followupIndex == action.index
        val failures = (if (sameAttempt) state.followupFailures else 0) + 1
        val withTry = state.copy(
            followupCycle = action.cycle,
            followupIndex = action.index,
            followupFailures = failures,
            followupLastTryTime = nowMillis,
        )
        // On the third start without a matching onFollowupShown, the slot is skipped so it cannot
        // hold up the schedule.
        return if (withTry.followupFailures >= MAX_FOLLOWUP_FAILURES) advanced(withTry, config) else withTry
    }

    fun onFollowupShown(
        state: AppRatingState,
        config: AppRatingConfig,
        action: Action.Followup,
    ): AppRatingState =
        if (state.followupCycle == action.cycle && state.followupIndex == action.index) {
            advanced(state, config)
        } else state

    /** Moves all non-zero timestamps back by [days]. */
    fun shiftDays(state: AppRatingState, days: Int): AppRatingState {
        val ms = TimeUnit.DAYS.toMillis(days.toLong())
        return state.copy(
            anchorTime = state.anchorTime.shifted(ms),
            promptStepDoneTime = state.promptStepDoneTime.shifted(ms),
            positiveTime = state.positiveTime.shifted(ms),
            followupLastTryTime = state.followupLastTryTime.shifted(ms),
        )
    }

    private fun pendingFollowup(
        state: AppRatingState,
        config: AppRatingConfig,
        nowMillis: Long,
        zone: ZoneId,
    ): Pair<Int, Int> {
        var cycle = state.followupCycle
        var index = state.followupIndex
        // An index past the last offset means this cycle is used up, so the next cycle starts at
        // its first offset.
        if (index >= config.followupDays.size) {
            cycle++
            index = 0
        }
        // Calendar years since positiveTime win over stored progress, so slots from earlier years
        // are skipped; 800 days gives cycle 2, index 0.
        val cycleByCalendar = (daysBetween(state.positiveTime, nowMillis, zone) / DAYS_PER_CYCLE).toInt()
        if (cycleByCalendar > cycle) {
            cycle = cycleByCalendar
            index = 0
        }
        return cycle to index
    }

    private fun advanced(state: AppRatingState, config: AppRatingConfig): AppRatingState =
        if (state.followupIndex + 1 < config.followupDays.size) {
            state.copy(followupIndex = state.followupIndex + 1, followupFailures = 0)
        } else {
            state.copy(followupCycle = state.followupCycle + 1, followupIndex = 0, followupFailures = 0)
        }

    /**
     * Going through LocalDate makes offsets count calendar days in the zone and puts due times at
     * local midnight.
     */
    private fun dayStart(millis: Long, days: Int, zone: ZoneId): Long =
        localDate(millis, zone).plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()

    private fun daysBetween(from: Long, to: Long, zone: ZoneId): Long =
        ChronoUnit.DAYS.between(localDate(from, zone), localDate(to, zone))

    private fun localDate(millis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Zero marks an unset timestamp and is kept at zero, so shifting never makes it look set.
     */
    private fun Long.shifted(delta: Long): Long = if (this == 0L) 0L else this - delta

    /**
     * Ratings at or above this count as positive.
     */
    private const val POSITIVE_THRESHOLD = 4
    private const val MAX_FOLLOWUP_FAILURES = 3
    private const val DAYS_PER_CYCLE = 365
    private val MIN_GAP_MILLIS = TimeUnit.HOURS.toMillis(24)
}
