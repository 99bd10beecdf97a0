/*
 * Delegates session work to SessionRepository: token refresh, inline login by uuid and user id,
 * and reading the current account, whose presence decides hasActiveUser.
 */
package com.dalsaLix.storage.domain.interactor.auth

import com.dalsaLix.storage.domain.model.auth.UserData
import com.dalsaLix.storage.domain.repository.auth.SessionRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import io.reactivex.Observable

class SessionInteractor(
    private val schedulersProvider: SchedulersProvider,
    private val sessionRepository: SessionRepository,
) {

    /**
     * Unlike loginByInline, no subscribeOn is applied, so the repository stream runs on the
     * subscriber's scheduler unless the repository sets one.
     */
    fun refreshToken(userId: Long): Observable<Result<SessionTokens>> =
        sessionRepository.refreshToken(userId)

    fun getCurrentAccount(): UserData? =
        sessionRepository.getCurrentAccount()

    fun hasActiveUser(): Boolean =
        getCurrentAccount() != null


    fun loginByInline(uuid: String, userId: Long): Observable<Result<SessionTokens>> =
        sessionRepository.loginByInline(uuid, userId).subscribeOn(schedulersProvider.io())
}
