/*
 * Gates submission of an AliveState: the repository is called only when the account id matches
 * both the Telegram-selected account and the signed-in user.
 */
package com.dalsaLix.storage.domain.interactor.alive

import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.alive.AliveState
import com.dalsaLix.storage.domain.repository.alive.AliveRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

class AliveInteractor(
    private val repository: AliveRepository,
    private val telegramGateway: TelegramGateway,
    private val authManager: AuthManager,
    private val schedulersProvider: SchedulersProvider,

) {
    /**
     * defer reads both ids at each subscription, on the io scheduler, not when submit is called.
     */
    fun submit(accountId: Long, state: AliveState): Observable<Result<Unit>> = Observable.defer{
        // A null user fails the check, giving the empty branch.
        if (telegramGateway.getSelectedAccountId() == accountId && authManager.getUser()?.id == accountId){
            repository.submit(state)
        }else{
            // On an account mismatch the stream completes with no items and no error.
            Observable.empty()
        }
    }.subscribeOn(schedulersProvider.io())
}
