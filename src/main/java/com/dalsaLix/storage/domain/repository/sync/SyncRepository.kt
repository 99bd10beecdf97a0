package com.dalsaLix.storage.domain.repository.sync

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.SyncStateFetchResult

import io.reactivex.Observable

/**
 * Every call takes a timestamp, including clear.
 */
interface SyncRepository {

    fun getState(timestamp: Long): Observable<Result<SyncStateFetchResult>>

    fun applyState(timestamp: Long, state: SyncState): Observable<Result<String>>

    fun clear(timestamp: Long): Observable<Result<Boolean>>

}
