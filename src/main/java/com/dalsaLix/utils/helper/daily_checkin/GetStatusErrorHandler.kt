/*
 * Handles an exception thrown by the status request. It logs the exception and shows its message
 * on an attached view, using an empty string when the message is null. It writes a tagged log line
 * only when logging is on, then sends a localized message to onError.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

internal class GetStatusErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callbacks.Callback1<String>?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} getStatus error: ${error.message}")
        }
        onError?.invoke(error.getMessage(DailyCheckInHelper.resourceManager))
    }
}
