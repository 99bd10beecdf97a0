/*
 * Logs a failed real-time message translation and shows its message as an error bulletin. It then
 * cancels the translation of the given message on the presenter's view.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import org.telegram.messenger.MessageObject

class ChatPresenterRealTimeTranslateMessageErrorHandler(
    private val viewState: BaseView?,
    private val presenter: ChatPresenter,
    private val messageObject: MessageObject
) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
        // This call goes through the presenter's viewState, not the nullable one passed in, so the
        // cancel runs even when that one is null.
        presenter.viewState.cancelMessageTranslation(messageObject)
    }
}
