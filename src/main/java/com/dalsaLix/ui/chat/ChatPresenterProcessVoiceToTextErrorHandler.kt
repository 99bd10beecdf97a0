/*
 * Logs a failed voice-to-text processing with timberErr, then shows its message as an error
 * bulletin, or an empty one when null.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class ChatPresenterProcessVoiceToTextErrorHandler(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
