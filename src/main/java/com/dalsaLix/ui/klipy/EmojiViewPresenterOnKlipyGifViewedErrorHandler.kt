/*
 * Logs the error via timberErr, then shows its message in the view's error bulletin when a view
 * exists, or an empty string if the message is null.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class EmojiViewPresenterOnKlipyGifViewedErrorHandler(
    private val viewState: BaseView?
): Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
