package com.dalsaLix.utils.helper.daily_checkin

/**
 * Timer callback that retries loading the status with the next attempt number
 */
internal class LoadStatusWithRetryResultNextAttempt(
    private val attempt: Int
) : Function1<Long, Unit> {
    /**
     * The timer value is ignored; each tick retries with attempt incremented by one.
     */
    override fun invoke(timer: Long) {
        DailyCheckInHelper.loadStatusWithRetry(attempt + 1)
    }
}
