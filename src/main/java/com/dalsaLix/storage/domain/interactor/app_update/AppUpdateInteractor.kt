/*
 * Checks for an app update by passing the version name from TelegramGateway to
 * AppUpdateRepository, subscribing on the io scheduler.
 */
package com.dalsaLix.storage.domain.interactor.app_update

import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.repository.app_update.AppUpdateRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable

class AppUpdateInteractor(
    private val appUpdateRepository: AppUpdateRepository,
    private val schedulersProvider: SchedulersProvider,
    private val telegramGateway: TelegramGateway,

) {
    /**
     * The version name is read when checkAppUpdate is called, not at subscription.
     */
    fun checkAppUpdate(): Observable<*> =
        appUpdateRepository.checkAppUpdate(telegramGateway.getAppVersionName())
            .subscribeOn(schedulersProvider.io())
}
