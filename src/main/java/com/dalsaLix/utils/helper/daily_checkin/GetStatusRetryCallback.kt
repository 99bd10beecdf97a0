/*
 * Repeats DailyCheckInHelper.getStatus with the flag and callbacks captured at construction.
 * GetStatusResultHandler builds it on UNAUTHORIZED and passes it to AuthGateHelper as a callback
 * with no arguments.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward

internal class GetStatusRetryCallback(
    private val isForceRefresh: Boolean,
    private val onSuccess: Callbacks.Callback1<DailyCheckInStatusWithReward>?,
    private val onError: Callbacks.Callback1<String>?
) : Callbacks.Callback {
    override fun invoke() {
        DailyCheckInHelper.getStatus(isForceRefresh, onSuccess, onError)
    }
}
