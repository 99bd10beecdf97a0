package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class OnFirstViewAttachErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // The error is logged even when no view is attached to show it.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
