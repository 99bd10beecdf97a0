/*
 * Error callback that passes the error to timberErr, then shows its message on the view.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class CheckAiChatSetupSecondErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // The view call is skipped when viewState is null; a null message is sent as an empty
        // string.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
