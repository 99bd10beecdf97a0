/*
 * Passes remote config reads and the forced fetch through from RemoteConfigRepository, applying
 * subscribeOn with the IO scheduler so the repository's work starts there.
 */
package com.dalsaLix.storage.domain.interactor.firebase

import com.dalsaLix.storage.domain.repository.firebase.RemoteConfigRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Remote config lookups, each subscribed on IO.
 */
class RemoteConfigInteractor(
    private val repository: RemoteConfigRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    /**
     * The return types are inferred from the repository, so changing a repository signature also
     * changes this public API.
     */
    fun getBoolean(key: String) = repository.getBoolean(key)
        .subscribeOn(schedulersProvider.io())

    fun getString(key: String) = repository.getString(key)
        .subscribeOn(schedulersProvider.io())

    fun getLong(key: String) = repository.getLong(key)
        .subscribeOn(schedulersProvider.io())

    fun getBulkConfig() = repository.getBulkConfig()
        .subscribeOn(schedulersProvider.io())

    fun forceFetchAndActivate() = repository.forceFetchAndActivate()
        .subscribeOn(schedulersProvider.io())
}
