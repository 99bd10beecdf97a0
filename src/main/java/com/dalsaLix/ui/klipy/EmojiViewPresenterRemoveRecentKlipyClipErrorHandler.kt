/*
 * Logs the error and, when a view is present, shows its message in an error bulletin, falling back
 * to an empty string for a null message.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class EmojiViewPresenterRemoveRecentKlipyClipErrorHandler(
    private val viewState: BaseView?
): Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
