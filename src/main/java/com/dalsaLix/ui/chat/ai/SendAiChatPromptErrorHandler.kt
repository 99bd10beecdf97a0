/*
 * Error callback for sending a prompt: it reports the error and shows its message, then passes it
 * to the presenter.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class SendAiChatPromptErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        // The presenter is not nullable, so its error handling runs whether or not a view is
        // attached.
        presenter.onAiChatPromptProcessingError(error)
    }
}
