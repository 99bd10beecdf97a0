/*
 * Pairs a modification flag with an optional fetched SyncState, which defaults to null.
 */
package com.dalsaLix.storage.domain.model.sync

data class SyncStateFetchResult(
    val isModified: Boolean,
    val state: SyncState? = null,
)
