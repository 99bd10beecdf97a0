package com.dalsaLix.utils.helper.daily_checkin

import io.reactivex.disposables.Disposable

/**
 * Overwrites the stored disposable, so only the latest status load can be cancelled.
 */
private val loadStatusWithRetryDisposableSetterAlt: (Disposable) -> Unit = { disposable ->
    DailyCheckInHelper.statusLoadDisposable = disposable
}
