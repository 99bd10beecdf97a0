/*
 * Logs a failed stream's throwable, then shows its message, or an empty string when null, on the
 * optional view.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class AiChatHelperAltPaymentErrorHandler(private val viewState: BaseView?) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
