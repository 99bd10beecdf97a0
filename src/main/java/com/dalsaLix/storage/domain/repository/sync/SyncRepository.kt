/*
 * Reads an account's SyncStateFetchResult, applies a SyncState (answering with a String) and
 * clears the account (answering with a Boolean), each as an Observable of Result.
 */
package com.dalsaLix.storage.domain.repository.sync

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.SyncStateFetchResult

import io.reactivex.Observable

/**
 * Every call takes an accountId, including clear.
 */
interface SyncRepository {

    fun getState(accountId: Long): Observable<Result<SyncStateFetchResult>>

    fun applyState(accountId: Long, syncState: SyncState): Observable<Result<String>>

    fun clear(accountId: Long): Observable<Result<Boolean>>

}
