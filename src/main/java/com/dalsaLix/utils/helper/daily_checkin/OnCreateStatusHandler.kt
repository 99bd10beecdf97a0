/*
 * Runs on each status emission and logs it. When a bottom sheet show is pending, it clears
 * pendingShowDailyCheckInFlow before calling tryToShowDailyCheckInBottomSheet. Because the flag is
 * cleared first, one pending request leads to at most one attempt. Later emissions do nothing
 * until the flag is set again.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.utils.system.StorageGateway

private object OnCreateStatusHandler : Function1<DailyCheckInStatusWithReward, Unit> {
    override fun invoke(result: DailyCheckInStatusWithReward) {
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.d(
                "${logger.tagPrefix} statusSubject onNext pendingShowDailyCheckInFlow:" +
                    "${DailyCheckInHelper.pendingShowDailyCheckInFlow} it:$result"
            )
        }
        if (DailyCheckInHelper.pendingShowDailyCheckInFlow) {
            DailyCheckInHelper.pendingShowDailyCheckInFlow = false
            DailyCheckInHelper.tryToShowDailyCheckInBottomSheet()
        }
    }
}
