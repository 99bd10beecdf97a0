/*
 * Reacts to a failed full special rewards reset: timberErr always gets the throwable, an attached
 * view shows it, and the tagged log line is written only when logs are enabled.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

/** Handles a failed reset of the full special rewards. */
class DailyCheckInResetErrorHandler(private val viewState: BaseView?) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        // A null message shows as empty text.
        viewState?.showErrorBulletin(throwable.message.orEmpty())
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e(logger.tagPrefix + " " + "resetFullSpecialRewards error: ${throwable.message}")
        }
    }
}
