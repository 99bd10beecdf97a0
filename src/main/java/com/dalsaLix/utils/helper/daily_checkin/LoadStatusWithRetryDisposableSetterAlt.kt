/*
 * Saves the given disposable into DailyCheckInHelper.statusLoadDisposable, replacing any value
 * stored there before.
 */
package com.dalsaLix.utils.helper.daily_checkin

import io.reactivex.disposables.Disposable

internal class LoadStatusWithRetryErrorSubscribeAction : (Disposable) -> Unit {
    override fun invoke(disposable: Disposable) {
        DailyCheckInHelper.statusLoadDisposable = disposable
    }
}
