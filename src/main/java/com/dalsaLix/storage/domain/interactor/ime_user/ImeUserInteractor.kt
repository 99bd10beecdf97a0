/*
 * Forwards the check for one account to ImeUserRepository, moving its subscription onto
 * SchedulersProvider's IO scheduler.
 */
package com.dalsaLix.storage.domain.interactor.ime_user

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable
import com.dalsaLix.storage.domain.repository.ime_user.ImeUserRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Whether a Telegram user also uses this app; subscribed on IO.
 */
class ImeUserInteractor(
    private val repository: ImeUserRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    /**
     * The Result carries either the answer or an error model.
     */
    fun checkImeUser(accountId: Long): Observable<Result<Boolean>> = repository.checkImeUser(accountId)
        .subscribeOn(schedulersProvider.io())
}

