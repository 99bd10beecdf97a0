/*
 * Handles a thrown remote config error. The view, when present, gets the raw message as a
 * bulletin, and when StorageGateway.isLogsEnabled is set the whole throwable is also logged with
 * the helper's tag prefix.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class OnCreateRemoteConfigErrorHandler(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(throwable.message ?: "")
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} remote config error $throwable")
        }
    }
}
