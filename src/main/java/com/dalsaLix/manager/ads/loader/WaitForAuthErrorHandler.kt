/*
 * Logs an error raised while waiting for authorization and shows its message on the view, if any.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

/** Reports a failure while waiting for authorization. */
internal class WaitForAuthErrorHandler(private val viewState: BaseView?) :
    (Throwable) -> Unit {

    /**
     * Unlike the other handlers, this one writes nothing to FileLog.
     */
    private fun handleError(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
    }

    override fun invoke(error: Throwable) = handleError(error)
}
