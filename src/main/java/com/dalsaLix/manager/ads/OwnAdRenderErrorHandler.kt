package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import org.telegram.messenger.FileLog

/**
 * Error callback for the own ad render subscription: logs the error, shows it as a bulletin
 * on the view (if any) and reports it to [FileLog].
 */
class OwnAdRenderErrorHandler(private val viewState: BaseView?) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        // A null view skips only the bulletin, and a null message shows as an empty string.
        viewState?.showErrorBulletin(error.message.orEmpty())
        FileLog.e(error)
    }
}
