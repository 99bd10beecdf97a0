package com.dalsaLix.storage.domain.model.sync.base

/**
 * One feature's part of the synced settings state. A state that is not valid (a field the server
 * left out) is not applied: the manager takes its missing-state fallback instead.
 */
interface IFeatureSyncState {
    fun isNotValidState(): Boolean
}
