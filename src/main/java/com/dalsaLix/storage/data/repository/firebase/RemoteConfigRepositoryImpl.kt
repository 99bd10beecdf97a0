/*
 * Serves remote config values from Firebase first and falls back to a separately fetched "own"
 * config, with Firebase's locally cached values as a further fallback for bulk reads. The
 * single-value getters try Firebase and, on error, look the key up in the own config's typed maps.
 * The own config is kept in memory, and concurrent loads share one request. Successful bulk and
 * own loads record their origin in lastAppliedSource. The first failure of each source is sent to
 * analytics, and every public result passes through handleError with the ApiErrorHandler.
 */
package com.dalsaLix.storage.data.repository.firebase

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.config.mapToDomain
import com.dalsaLix.storage.data.network.api.google.RemoteConfigApi
import com.dalsaLix.storage.data.network.api.own.OwnRemoteConfigApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.config.OwnRemoteValueType
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcSource
import com.dalsaLix.storage.domain.repository.firebase.RemoteConfigRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import io.reactivex.Single

import java.util.TimeZone

import timber.log.Timber

class RemoteConfigRepositoryImpl(
    private val remoteConfigApi: RemoteConfigApi,
    private val ownRemoteConfigApi: OwnRemoteConfigApi,
    private val errorHandler: ApiErrorHandler,
    private val schedulersProvider: SchedulersProvider
) : RemoteConfigRepository {

    @Volatile
    private var cachedConfig: RemoteConfigData? = null

    /**
     * Shared own-config request. Concurrent callers reuse it instead of starting another network
     * call. It is only read or written inside synchronized(this).
     */
    private var inflightRequest: Single<RemoteConfigData>? = null

    /**
     * Set to FIREBASE, OWN or CACHE by whichever path last succeeded. It stays null until one
     * does. A successful single-value Firebase read does not change it.
     */
    @Volatile
    private var lastAppliedSource: NetHealthRcSource? = null

    /**
     * Flags that limit each source's failure analytics to the first report per instance.
     */
    @Volatile
    private var isFirebaseFailReported = false

    @Volatile
    private var isOwnFailReported = false

    /**
     * Passes the Firebase call through, wrapping its outcome in Result.
     */
    override fun forceFetchAndActivate(): Single<Result<Boolean>> {
        return remoteConfigApi.forceFetchAndActivate()
            .map { Result.success(it) }
            .handleError(errorHandler)
    }

    override fun getBoolean(key: String): Single<Result<Boolean>> {
        return remoteConfigApi.getBoolean(key)
            .map { Result.success(it) as Result<Boolean> }
            // on Firebase failure the value is taken from the own remote config
            .onErrorResumeNext { throwable ->
                reportFirebaseFailOnce(key, throwable)
                // When the cached own config is missing or stale, this reloads it; otherwise the
                // in-memory copy is reused.
                refreshCacheIfNeeded()
                    .map {
                        // A missing key throws IllegalStateException inside map, so it is logged
                        // and reported like a fetch failure before handleError converts it.
                        it.booleanValues[key]
                            ?: error("No ${OwnRemoteValueType.BOOLEAN.name} found for key=$key in OwnRemoteConfig")
                    }
                    .map { Result.success(it) as Result<Boolean> }
                    .doOnError {
                        // Runs for both own-config load errors and missing-key errors.
                        if (StorageGateway.isLogsEnabled) Timber.e(it, "get value from config error")
                        reportOwnFailOnce(key, it)
                    }
            }
            .handleError(errorHandler)
    }

    override fun getLong(key: String): Single<Result<Long>> {
        return remoteConfigApi.getLong(key)
            .map { Result.success(it) as Result<Long> }
            // on Firebase failure the value is taken from the own remote config
            .onErrorResumeNext { throwable ->
                reportFirebaseFailOnce(key, throwable)
                // Same fallback as getBoolean, but it reads longValues.
                refreshCacheIfNeeded()
                    .map {
                        it.longValues[key]
                            ?: error("No ${OwnRemoteValueType.LONG.name} found for key=$key in OwnRemoteConfig")
                    }
                    .map { Result.success(it) as Result<Long> }
                    .doOnError {
                        if (StorageGateway.isLogsEnabled) Timber.e(it, "get value from config error")
                        reportOwnFailOnce(key, it)
                    }
            }
            .handleError(errorHandler)
    }

    /**
     * Same fallback as getBoolean, but it reads stringValues.
     */
    override fun getString(key: String): Single<Result<String>> {
        return remoteConfigApi.getString(key)
            .map { Result.success(it) as Result<String> }
            // on Firebase failure the value is taken from the own remote config
            .onErrorResumeNext { throwable ->
                reportFirebaseFailOnce(key, throwable)
                refreshCacheIfNeeded()
                    .map {
                        it.stringValues[key]
                            ?: error("No ${OwnRemoteValueType.STRING.name} found for key=$key in OwnRemoteConfig")
                    }
                    .map { Result.success(it) as Result<String> }
                    .doOnError {
                        if (StorageGateway.isLogsEnabled) Timber.e(it, "get value from config error")
                        reportOwnFailOnce(key, it)
                    }
            }
            .handleError(errorHandler)
    }

    /**
     * Bulk read with three tiers: Firebase fetch, then the own config, then Firebase's cached
     * values.
     */
    override fun getBulkConfig(): Single<Result<RemoteConfigData>> {
        return remoteConfigApi.getAllValues()
            .doOnSuccess {
                lastAppliedSource = NetHealthRcSource.FIREBASE
                if (StorageGateway.isLogsEnabled) Timber.d("remote config loaded | source:firebase")
            }
            .map { Result.success(it) as Result<RemoteConfigData> }
            .onErrorResumeNext { throwable ->
                reportFirebaseFailOnce("bulk_config", throwable)

                // A fetch that Firebase skipped while it still has recent config goes straight to
                // Firebase's cache, so the own endpoint is not contacted.
                if (
                    throwable is RemoteConfigApi.FetchSkippedException &&
                    throwable.hasRecentConfig
                ) {
                    fallbackToFirebaseCache()
                        .map { Result.success(it) }
                } else {
                    // Otherwise the own config is tried. If it fails, Firebase's cached values are
                    // used, and only an error from that last step reaches handleError.
                    refreshCacheIfNeeded()
                        .doOnError {
                            if (StorageGateway.isLogsEnabled) Timber.e(it, "get bulk config error")
                            reportOwnFailOnce("bulk_config", it)
                        }
                        .onErrorResumeNext {
                            fallbackToFirebaseCache()
                        }
                        .map { Result.success(it) }
                }
            }
            .handleError(errorHandler)
    }

    override fun getLastAppliedSource(): NetHealthRcSource? {
        return lastAppliedSource
    }

    /**
     * defer checks the cache and staleness at subscription time, so a Single built earlier still
     * sees the current cache.
     */
    private fun refreshCacheIfNeeded(): Single<RemoteConfigData> {
        return Single.defer {
            val currentConfig = cachedConfig

            // A cached config is reused only while isCacheStale is false. A null cache or a stale
            // one triggers loadOwnConfig.
            if (currentConfig != null && !currentConfig.isCacheStale()) {
                Single.just(currentConfig)
            } else {
                loadOwnConfig()
            }
        }
    }

    private fun loadOwnConfig(): Single<RemoteConfigData> {
        synchronized(this) {
            // Returning the pending request here means simultaneous cache misses produce one
            // network call.
            inflightRequest?.let { return it }

            // The device's default time zone id is sent with the request.
            val request = ownRemoteConfigApi
                .getRemoteConfig(TimeZone.getDefault().id)
                .firstOrError()
                .map { mapToDomain(it) }
                .doOnSuccess { config ->
                    cachedConfig = config
                    lastAppliedSource = NetHealthRcSource.OWN
                    if (StorageGateway.isLogsEnabled) Timber.d("remote config loaded | source:own")
                    AnalyticsManager.trackEvent(AnalyticsEvent.OwnConfigLoaded)
                }
                .doOnError { throwable ->
                    if (StorageGateway.isLogsEnabled) Timber.e(throwable, "own remote config fetch | error: $throwable")
                }
                .doFinally {
                    // Clearing the field lets the next stale check start a fresh request. The lock
                    // is needed because this runs on the io thread.
                    synchronized(this) { inflightRequest = null }
                }
                .subscribeOn(schedulersProvider.io())
                .cache()

            // The request is stored before the lock is released, so a caller that enters next
            // finds it.
            inflightRequest = request

            return request
        }
    }

    /**
     * Falls back to the values already cached by Firebase.
     */
    private fun fallbackToFirebaseCache(): Single<RemoteConfigData> {
        // Used only as the last tier of getBulkConfig. A success marks the source as CACHE.
        return remoteConfigApi.getCachedValues()
            .doOnSuccess { data ->
                lastAppliedSource = NetHealthRcSource.CACHE
                if (StorageGateway.isLogsEnabled) Timber.d("remote config loaded | source:firebase_cache, fetchTime:${data.timestamp}")
            }
            .doOnError { throwable ->
                if (StorageGateway.isLogsEnabled) Timber.e(throwable, "firebase cached config is not available")
            }
    }

    /**
     * Staleness is decided by isHoursAgo with a one-hour threshold applied to the config's
     * timestamp.
     */
    private fun RemoteConfigData.isCacheStale(): Boolean {
        return isHoursAgo(1L, this.timestamp)
    }

    /**
     * The check and the set are separate steps, so the flag is only raised after trackEvent
     * returns.
     */
    private fun reportFirebaseFailOnce(key: String, throwable: Throwable) {
        if (isFirebaseFailReported) return
        AnalyticsManager.trackEvent(
            AnalyticsEvent.RemoteConfigFailed(
                key,
                throwable.message.orEmpty()
            )
        )
        isFirebaseFailReported = true
    }


    /**
     * Mirrors reportFirebaseFailOnce for own-config failures. Its internal visibility allows
     * access from elsewhere in the module.
     */
    internal fun reportOwnFailOnce(key: String, throwable: Throwable) {
        if (isOwnFailReported) return
        AnalyticsManager.trackEvent(
            AnalyticsEvent.OwnConfigFailed(
                key,
                throwable.message.orEmpty()
            )
        )
        isOwnFailReported = true
    }
}
