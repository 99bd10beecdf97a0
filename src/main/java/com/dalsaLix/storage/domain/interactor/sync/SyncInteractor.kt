/*
 * Applies, reads and clears a sync state by id through the repository, each subscribed on the io
 * scheduler. The class shares no state between calls, so any ordering between apply, get and clear
 * is left to the repository.
 */
package com.dalsaLix.storage.domain.interactor.sync

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.SyncStateFetchResult
import com.dalsaLix.storage.domain.repository.sync.SyncRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Observable

class SyncInteractor(
    private val syncRepository: SyncRepository,
    private val schedulersProvider: SchedulersProvider
) {

    /**
     * Applying a state returns a Result of String rather than Unit, so callers receive a value
     * from the repository on success.
     */
    fun applyState(id: Long, state: SyncState): Observable<Result<String>> {
        return syncRepository.applyState(id, state)
            .subscribeOn(schedulersProvider.io())
    }

    fun getState(id: Long): Observable<Result<SyncStateFetchResult>> {
        return syncRepository.getState(id)
            .subscribeOn(schedulersProvider.io())
    }

    fun clear(id: Long): Observable<Result<Boolean>> {
        return syncRepository.clear(id)
            .subscribeOn(schedulersProvider.io())
    }
}
