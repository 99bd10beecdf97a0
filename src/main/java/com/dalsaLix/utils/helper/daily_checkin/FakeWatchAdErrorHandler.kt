/*
 * Handles a throwable from the fakeWatchAd call by logging it, showing its raw message on the view
 * and handing onError a message resolved through DailyCheckInHelper.resourceManager; unlike the
 * special reward handler, it sends nothing to Sentry.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

internal class FakeWatchAdErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callback1<String>?
) : Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        timberErr(e)
        viewState?.showErrorBulletin(e.message.orEmpty())
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} fakeWatchAd error: ${e.message}")
        }
        onError?.invoke(e.getMessage(DailyCheckInHelper.resourceManager))
    }
}
