/*
 * Logs a failure raised while tracking an own-ad load and shows its message on the view if one is
 * present, without touching loader state.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

import org.telegram.messenger.FileLog

/** Reports a failure to track a loaded own ad. */
internal class TrackOwnAdLoadErrorHandler(
    private val viewState: BaseView?,
) : (Throwable) -> Unit {
    /**
     * Writes the error to both Timber and FileLog; a missing message shows as empty text.
     */
    private fun handleError(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
        FileLog.e(error)
    }

    override fun invoke(error: Throwable) = handleError(error)
}
