/*
 * Logs a failed custom-order upload with timberErr and, when a view is present, shows the
 * throwable's message (or empty text) as an error bulletin.
 */
package com.dalsaLix.ui.todo.folder

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class HandleFolderUpdateCustomOrderErrorHandler(
    private val viewState: BaseView?
): (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
    }
}
