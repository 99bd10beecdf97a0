package com.dalsaLix.storage.domain.repository.firebase

import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcSource

import io.reactivex.Single

/**
 * The typed getters return Single, so each lookup yields one value or one error.
 */
interface RemoteConfigRepository {

    fun getString(value: String): Single<String>

    fun getLong(value: String): Single<Long>

    fun getBoolean(value: String): Single<Boolean>

    fun forceFetchAndActivate(): Single<Unit>

    fun getBulkConfig(): Single<*>

    /**
     * Unlike the other calls, this one is synchronous and returns a value directly.
     */
    fun getLastAppliedSource(): NetHealthRcSource
}
