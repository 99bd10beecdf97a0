/*
 * Logs the throwable, then shows its message, or an empty string when it has none, in an error
 * bulletin on the view if one is present.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class SendKlipyGifReportError(private val viewState: BaseView?) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
    }

}
