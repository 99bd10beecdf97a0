/*
 * Logs the error with timberErr, then, if a view is set, shows its message in an error bulletin,
 * using an empty string when the message is null.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class EmojiViewPresenterLoadKlipyTrendingGifsErrorHandler(
    private val viewState: BaseView?
): Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
