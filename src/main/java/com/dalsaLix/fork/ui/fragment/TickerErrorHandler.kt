/*
 * Handles an Rx stream's error by logging it to Timber and FileLog, and optionally showing its
 * message as a bulletin.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

import org.telegram.messenger.FileLog

internal class TickerErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        timberErr(error)
        // No bulletin is shown when no view was given.
        viewState?.showErrorBulletin(error.message.orEmpty())
        FileLog.e(error)
    }
}
