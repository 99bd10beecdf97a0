/*
 * Logs an apply failure and, given a view, shows its message, or an empty string, in an error
 * bulletin.
 */
package com.dalsaLix.ui.profile_mark

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class ApplyProfileMarkErrorHandler(private val viewState: BaseView?) : (Throwable) -> Unit {

    override fun invoke(th: Throwable) {
        th.timberErr()
        viewState?.showErrorBulletin(th.message ?: "")
    }
}
