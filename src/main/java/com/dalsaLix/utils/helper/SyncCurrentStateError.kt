/*
 * Error callback for a bookmarks state sync. It logs the throwable and shows its message in the
 * view's error bulletin when a view is given. It writes a tagged log only when logging is enabled.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

class SyncCurrentStateError(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} failed to sync bookmarks state")
        }
    }
}
