/*
 * Logs a thrown error and shows its message as a bulletin on the view when one is set; nothing
 * else is done.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class OnUserChangedErrorHandler(
    private val viewState: BaseView?
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.timberErr()
        viewState?.showErrorBulletin(throwable.message ?: "")
    }
}
