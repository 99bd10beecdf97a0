/*
 * Handles a failure while setting the current check-in day: timberErr gets the throwable, an
 * attached view shows its raw message, and a tagged line is logged when logs are enabled.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

/** Handles a failure while setting the current check-in day. */
class SetCurrentDayErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callbacks.Callback1<String>?
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(message = throwable.message.orEmpty())
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e(logger.tagPrefix + " " + "setCurrentDay error: ${throwable.message}")
        }
        // onError runs last, with or without a view, and gets text built through the helper's
        // resource manager.
        onError?.invoke(throwable.getMessage(DailyCheckInHelper.resourceManager))
    }
}
