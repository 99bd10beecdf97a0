/*
 * Logs a failed monthly tariff load and shows its message, or an empty string, on an attached
 * view; no caller callback is notified.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView

internal class LoadMonthlyTariffErrorHandler(
    private val viewState: BaseView?
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message ?: "")
    }
}
