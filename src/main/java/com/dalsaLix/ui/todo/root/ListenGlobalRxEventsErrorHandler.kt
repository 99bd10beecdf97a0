/*
 * Handles an error from a global event stream: passes it to timberErr and shows its message, empty
 * if null, when a view exists.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

class ListenGlobalRxEventsErrorHandler(private val viewState: BaseView?): Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        timberErr(it)
        viewState?.showErrorBulletin(it.message.orEmpty())
    }
}
