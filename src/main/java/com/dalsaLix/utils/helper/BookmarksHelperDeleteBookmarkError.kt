/*
 * Error callback for a bookmark deletion: it logs the throwable and shows its message, or an empty
 * string if there is none, on the view when one is attached.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class BookmarksHelperDeleteBookmarkError(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(throwable.message ?: "")
    }
}
