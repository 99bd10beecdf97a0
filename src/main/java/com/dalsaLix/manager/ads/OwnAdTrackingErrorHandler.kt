package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import org.telegram.messenger.FileLog

/**
 * Error callback for the own ad show tracking: shows the bulletin, unmarks the view key as
 * tracked and reports the error.
 */
class OwnAdTrackingErrorHandler(
    private val viewState: BaseView?,
    private val renderer: AdsRenderer,
    private val viewKey: String,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
        // Clears the tracked mark for this view key after the tracking call has failed.
        renderer.unmarkOwnAdAsTracked(viewKey)
        FileLog.e(error)
    }
}
