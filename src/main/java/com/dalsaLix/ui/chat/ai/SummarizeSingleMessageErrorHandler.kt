/*
 * Error callback for one message's summary: it reports the error, cancels summarization for that
 * message id, then shows a summary error bulletin.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

class SummarizeSingleMessageErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter,
    private val messageId: Int
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        presenter.cancelSingleMessageSummarization(messageId)
        // This call goes through the presenter's own viewState, not the constructor's viewState,
        // so it does not depend on that nullable field.
        presenter.viewState.showSummaryErrorBulletin(error.getMessage(presenter.resourceManager), false)
    }
}
