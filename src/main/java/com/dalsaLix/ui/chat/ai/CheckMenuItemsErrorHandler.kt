/*
 * Error callback that hands the error to timberErr and shows its message on the view.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class CheckMenuItemsErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // A null message is replaced by an empty string; a null view shows nothing.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
