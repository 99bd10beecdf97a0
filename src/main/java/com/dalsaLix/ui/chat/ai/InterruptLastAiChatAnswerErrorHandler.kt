/*
 * Error callback for interrupting an answer: it reports the error, clears the presenter's
 * interrupting flag, then hands the error to the presenter's prompt error handling.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class InterruptLastAiChatAnswerErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        // The flag is cleared before onAiChatPromptProcessingError runs, so that call already sees
        // it false. Both presenter calls run even when viewState is null.
        presenter.isAiChatAnswerInterrupting = false
        presenter.onAiChatPromptProcessingError(error)
    }
}
