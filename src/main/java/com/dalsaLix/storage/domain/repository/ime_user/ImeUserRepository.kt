package com.dalsaLix.storage.domain.repository.ime_user

import io.reactivex.Observable

interface ImeUserRepository {

    /**
     * The check is keyed by accountId alone.
     */
    fun checkImeUser(accountId: Long): Observable<*>

}
