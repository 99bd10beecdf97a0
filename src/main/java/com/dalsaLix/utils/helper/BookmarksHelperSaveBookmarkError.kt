/*
 * Error callback for a bookmark save. It logs the throwable and shows its message, empty if
 * absent, on the attached view. With logging enabled, it records which message id failed. The
 * cache is left untouched.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.bookmarks.BookmarkMessage
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class BookmarksHelperSaveBookmarkError(
    private val viewState: BaseView?,
    private val bookmarkMessage: BookmarkMessage
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(throwable.message ?: "")
        val taggedTimber = BookmarksHelper.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(throwable, "${taggedTimber.tagPrefix} failed to save bookmark: ${bookmarkMessage.messageId}")
        }
    }
}
