/*
 * Reads remote config values by key as a String, Long or Boolean, or all at once as
 * RemoteConfigData, each wrapped in a Single of Result. getLastAppliedSource is synchronous and
 * may return null.
 */
package com.dalsaLix.storage.domain.repository.firebase

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcSource

import io.reactivex.Single

interface RemoteConfigRepository {

    fun getString(key: String): Single<Result<String>>

    fun getLong(key: String): Single<Result<Long>>

    fun getBoolean(key: String): Single<Result<Boolean>>

    fun forceFetchAndActivate(): Single<Result<Boolean>>

    fun getBulkConfig(): Single<Result<RemoteConfigData>>

    fun getLastAppliedSource(): NetHealthRcSource?
}
