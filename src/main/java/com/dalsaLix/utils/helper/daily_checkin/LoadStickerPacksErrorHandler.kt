/*
 * Reacts to a failed sticker pack load by logging the error, showing a bulletin on the view when
 * one is given, and passing a message to the optional callback. The shared logger is read from
 * DailyCheckInHelper on each call.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

/**
 * Error handler for loadStickerPacks failures: shows bulletin and invokes callback
 */
private class LoadStickerPacksErrorHandler(
    private val viewState: BaseView?,
    private val onError: Callback1<String?>?
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        val logger = DailyCheckInHelper.dailyCheckInLogger
        if (StorageGateway.isLogsEnabled) {
            logger.timber.e("${logger.tagPrefix} loadStickerPacks error: ${error.message}")
        }
        // The callback text comes from getMessage with resourceManager, not from the raw message
        // shown in the bulletin, so the two can differ.
        onError?.invoke(error.getMessage(DailyCheckInHelper.resourceManager))
    }
}
