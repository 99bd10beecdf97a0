/*
 * Ignores the timer tick value and calls loadStatusWithRetry with attempt plus one.
 */
package com.dalsaLix.utils.helper.daily_checkin

internal class LoadStatusWithRetryErrorNextAttempt(
    private val attempt: Int
) : Function1<Long, Unit> {
    override fun invoke(timer: Long) {
        DailyCheckInHelper.loadStatusWithRetry(attempt + 1)
    }
}
