/*
 * Logs the error via timberErr and, when a view is present, shows its message, or an empty string
 * if null, as an error bulletin.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class EmojiViewPresenterOnKlipyClipViewedErrorHandler(
    private val viewState: BaseView?
): Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
