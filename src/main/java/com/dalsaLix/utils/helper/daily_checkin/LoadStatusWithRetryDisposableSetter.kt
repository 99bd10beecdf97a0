package com.dalsaLix.utils.helper.daily_checkin

import io.reactivex.disposables.Disposable

/**
 * Stores the disposable of the current status load so it can be cancelled later
 */
internal class LoadStatusWithRetryResultSubscribeAction : (Disposable) -> Unit {
    override fun invoke(disposable: Disposable) {
        DailyCheckInHelper.statusLoadDisposable = disposable
    }
}
