/*
 * Handles a failed day-transition simulation in order: it logs the throwable, shows its raw
 * message on the view when one is attached, and then passes a message built through the resource
 * manager to the optional callback.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

// Error handler for the day transition simulation: logs, shows a bulletin and forwards the message.
class SimulateDayTransitionErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callbacks.Callback1<String>?,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        e.timberErr()
        // A null throwable message becomes an empty bulletin text.
        viewState?.showErrorBulletin(e.message.orEmpty())

        val dailyCheckInLogger = DailyCheckInHelper.dailyCheckInLogger
        // This second, tagged log line is written only while logging is enabled.
        if (StorageGateway.isLogsEnabled) {
            dailyCheckInLogger.timber.e(
                "${dailyCheckInLogger.tagPrefix} simulateDayTransition error: ${e.message}"
            )
        }

        // The callback receives text built by getMessage with the shared resource manager, not the
        // raw message shown above.
        onError?.invoke(
            e.getMessage(DailyCheckInHelper.resourceManager)
        )
    }
}
