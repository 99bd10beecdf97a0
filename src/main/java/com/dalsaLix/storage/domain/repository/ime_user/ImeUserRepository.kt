/*
 * Asks whether an account id is an IME user and answers with Result<Boolean>.
 */
package com.dalsaLix.storage.domain.repository.ime_user

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface ImeUserRepository {

    fun checkImeUser(accountId: Long): Observable<Result<Boolean>>

}
