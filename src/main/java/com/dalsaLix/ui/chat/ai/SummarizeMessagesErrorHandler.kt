/*
 * Error callback for summarizing messages: it shows the raw error message on the view, then tells
 * the presenter that the summary failed.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage

import org.telegram.messenger.MessageObject

class SummarizeMessagesErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatAiPresenter,
    private val summaryLoaderMessage: MessageObject?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
        // The presenter gets a message built by getMessage with its resourceManager, a null error
        // status, and the loader message's id, or null when there is no loader message.
        presenter.onSummaryError(error.getMessage(presenter.resourceManager), errorStatus = null, loaderMessageId = summaryLoaderMessage?.id)
    }
}
