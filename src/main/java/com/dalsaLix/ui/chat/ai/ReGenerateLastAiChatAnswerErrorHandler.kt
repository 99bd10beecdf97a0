/*
 * Error callback that passes the error to timberErr, shows its message, then hands the error to
 * the presenter's prompt error handling.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class ReGenerateLastAiChatAnswerErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        // This call needs no view, so it runs even when viewState is null.
        presenter.onAiChatPromptProcessingError(error)
    }
}
