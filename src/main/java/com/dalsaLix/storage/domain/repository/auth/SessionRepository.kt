package com.dalsaLix.storage.domain.repository.auth

import com.dalsaLix.storage.domain.model.auth.UserData

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import io.reactivex.Observable

interface SessionRepository {

    /**
     * Returns null when there is no current account, so callers must handle that case before using
     * the result.
     */
    fun getCurrentAccount(): UserData?

    fun loginByInline(accountKey: String, accountId: Long): Observable<Result<SessionTokens>>

    /**
     * The refresh is keyed only by accountId. The caller picks which account's token is renewed.
     */
    fun refreshToken(accountId: Long): Observable<Result<SessionTokens>>

}
