/*
 * Submits an AliveState snapshot and reports the outcome as an Observable emitting Result<Unit>.
 */
package com.dalsaLix.storage.domain.repository.alive

import com.dalsaLix.storage.domain.model.alive.AliveState

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface AliveRepository {

    fun submit(snapshot: AliveState): Observable<Result<Unit>>
}
