/*
 * Logs the throwable, then shows its message, or an empty string if null, as the view's error
 * bulletin if a view is present.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class EmojiViewPresenterLoadKlipyTrendingClipsErrorHandler(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        error.timberErr()

        viewState?.showErrorBulletin(error.message ?: "")
    }
}
