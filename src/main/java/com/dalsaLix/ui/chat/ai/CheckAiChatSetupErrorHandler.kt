/*
 * Error callback that hands the error to timberErr and then shows its message as a bulletin.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class CheckAiChatSetupErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // A null message becomes an empty string; a null view skips the bulletin but not the
        // logging.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
