/*
 * Error callback for the recent update bus: passes the error to timberErr, then shows its message
 * (empty if null) when a view is given.
 */
package com.dalsaLix.ui.mini_apps.recent

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class ListenRecentRefreshErrorHandler(private val viewState: BaseView?) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message.orEmpty())
    }
}
