package com.dalsaLix.utils.helper.daily_checkin

import io.reactivex.disposables.Disposable

/**
 * Stores the disposable of the current status load so it can be cancelled later
 */
private val loadStatusWithRetryDisposableSetter: (Disposable) -> Unit = { disposable ->
    DailyCheckInHelper.statusLoadDisposable = disposable
}
