/*
 * Error callback that passes the error to timberErr, shows its message on the view, then hands it
 * to the presenter's prompt error handling.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class StartCheckingAiAnswerErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        // This runs even when viewState is null, because the presenter is required.
        presenter.onAiChatPromptProcessingError(error)
    }
}
