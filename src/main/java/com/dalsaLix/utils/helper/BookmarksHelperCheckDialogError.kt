/*
 * Error callback for checking one dialog's bookmarks. It logs the throwable and shows its message
 * on the attached view. It then still completes the caller's callback, reporting whether the
 * shared BookmarksHelper cache already has an entry for the dialog.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class BookmarksHelperCheckDialogError(
    private val viewState: BaseView?,
    private val onLoadedAction: Callback1<Boolean>,
    private val dialogId: Long
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        // An empty string is shown when the throwable has no message; nothing is shown when there
        // is no view.
        viewState?.showErrorBulletin(throwable.message ?: "")
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(throwable, "${taggedTimber.tagPrefix} failed to check bookmarks for dialog: $dialogId")
        }
        // Fall back to whatever is already cached for this dialog
        onLoadedAction.invoke(BookmarksHelper.bookmarkedMessageIdsByDialog.containsKey(dialogId))
    }
}
