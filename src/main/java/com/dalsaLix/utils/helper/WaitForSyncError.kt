/*
 * Error callback for waiting on sync. It logs the failure and shows its message when a view
 * exists; the tagged log is written only when logging is enabled.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

class WaitForSyncError(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} Sync timeout or error")
        }
        // Clears the pending completion callback, so a failed wait leaves none behind.
        BookmarksHelper.syncCompletionCallback = null
    }
}
