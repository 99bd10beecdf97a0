/*
 * Handles a thrown reset failure. The view gets the raw exception message as a bulletin. An error
 * line is logged only when StorageGateway.isLogsEnabled is set. The callback receives text from
 * getMessage with DailyCheckInHelper.resourceManager. The view and the callback are each skipped
 * when null.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

/**
 * Error handler for reset failures: shows bulletin and invokes callback
 */
private class ResetErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callback1<String?>?
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} reset error: ${error.message}")
        }
        onError?.invoke(error.getMessage(DailyCheckInHelper.resourceManager))
    }
}
