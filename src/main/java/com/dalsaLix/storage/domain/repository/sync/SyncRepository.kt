package com.dalsaLix.storage.domain.repository.sync

import com.dalsaLix.storage.domain.model.sync.SyncState

import io.reactivex.Observable

/**
 * Every call takes a timestamp, including clear.
 */
interface SyncRepository {

    fun getState(timestamp: Long): Observable<*>

    fun applyState(timestamp: Long, state: SyncState): Observable<*>

    fun clear(timestamp: Long): Observable<*>

}
