/*
 * Error callback that passes the error to timberErr, then shows its message on the view.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class AttachAiChatMessagesHistoryErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // A null message is replaced by an empty string; with no view, only timberErr runs.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
