/*
 * Handles an exception thrown by the counter increment in the same steps as the status error
 * handler. It logs the exception and shows its message, or an empty string, on an attached view.
 * It adds a tagged log line when logging is on, then sends a localized message to onError.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

internal class IncrementCounterErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callbacks.Callback1<String>?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} incrementCounter error: ${error.message}")
        }
        onError?.invoke(error.getMessage(DailyCheckInHelper.resourceManager))
    }
}
