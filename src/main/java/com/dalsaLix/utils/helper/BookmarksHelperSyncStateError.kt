/*
 * Error callback for applying a server bookmarks state. It logs the throwable, shows its message
 * on the attached view and notes the failure when logging is enabled. Unlike the success path, it
 * neither invokes nor clears syncCompletionCallback.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class BookmarksHelperSyncStateError(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(throwable.message ?: "")
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(throwable, "${taggedTimber.tagPrefix} failed to apply bookmarks state from server")
        }
    }
}
