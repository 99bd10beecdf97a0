package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class OnPurchaseAiCreditsClickErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        // The bulletin shows the raw message; a null message gives empty text.
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
