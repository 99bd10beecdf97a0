/*
 * Reads Firebase Remote Config through RxJava Singles, fetching and activating before each typed
 * read. Concurrent callers share one in-flight fetch, guarded by fetchLock. A failure that is not
 * caused by being offline opens a 30-minute window in which new fetches are skipped. Typed getters
 * still read the activated values during that window when the stored config is recent.
 * getAllValues instead fails with FetchSkippedException. forceFetchAndActivate bypasses sharing,
 * throttling and failure tracking.
 */
package com.dalsaLix.storage.data.network.api.google

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.dalsaLix.storage.data.common.RemoteConfigConstants
import com.dalsaLix.storage.data.utils.extentions.asSingleTask
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcFreshness
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.Single
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import timber.log.Timber

class RemoteConfigApi(
  private val remoteConfig: FirebaseRemoteConfig,
  private val schedulersProvider: SchedulersProvider,
  private val telegramGateway: TelegramGateway,
) {

  /**
   * Guards inflightFetch and lastFailedFetchAt, which are touched both at subscription time and
   * from the fetch's terminal callbacks.
   */
  private val fetchLock = Any()
  private var inflightFetch: Single<Boolean>? = null
  /**
   * This holds the epoch millis of the last non-offline failure. A later success does not reset
   * it; it only ages out of the window.
   */
  private var lastFailedFetchAt: Long? = null

  /**
   * Fetches values from remote config and activate it immediately.
   */
  fun getBoolean(key: String): Single<Boolean> =
    fetchAndActivate().map { remoteConfig.getBoolean(key) }

  /**
   * Fetches values from remote config and activate it immediately.
   */
  fun getString(key: String): Single<String> =
    fetchAndActivate().map { remoteConfig.getString(key) }

  /**
   * Fetches values from remote config and activate it immediately.
   */
  fun getLong(key: String): Single<Long> =
    fetchAndActivate().map { remoteConfig.getLong(key) }

  /**
   * Fetches values from remote config and activate it immediately.
   */
  fun getAllValues(): Single<RemoteConfigData> =
    fetchAndActivate(shouldForceFetch = false)
      .map { readAllValues(now()) }

  fun getFreshnessInfo(): NetHealthRcFreshness =
    NetHealthRcFreshness(fetchTimeMillis = remoteConfig.info.fetchTimeMillis)

  fun getCachedValues(): Single<RemoteConfigData> = Single.fromCallable {
    val fetchTimeMillis = remoteConfig.info.fetchTimeMillis
    // A fetch time of zero or less means nothing has been fetched yet, so there is nothing cached
    // to return.
    if (fetchTimeMillis <= 0L) {
      error("No cached remote config available")
    }
    readAllValues(fetchedAt = fetchTimeMillis)
  }

  /**
   * An interval of 0 asks Firebase to fetch regardless of its cache age. Activation runs only
   * after a successful fetch.
   */
  fun forceFetchAndActivate(): Single<Boolean> = remoteConfig
    .fetch(0L)
    .continueWithTask { fetchTask ->
      if (fetchTask.isSuccessful) {
        remoteConfig.activate()
      } else {
        throw fetchTask.exception ?: error("Remote config force fetch failed")
      }
    }
    .asSingleTask()
    .doOnError { error ->
      if (StorageGateway.isLogsEnabled)
        Timber.e(error, "RemoteConfigApi force fetch error")
    }

  private fun fetchAndActivate(shouldForceFetch: Boolean = true): Single<Boolean> =
    Single.defer {
      synchronized(fetchLock) {
        // A running fetch is reused first, even inside the failure window.
        inflightFetch ?: when {
          isWithinFailureWindow() -> skipFetch(shouldForceFetch)
          else -> startFetch().also { inflightFetch = it }
        }
      }
    }

  private fun skipFetch(shouldForceFetch: Boolean): Single<Boolean> {
    val hasRecentConfig = hasRecentFetchedConfig()

    if (StorageGateway.isLogsEnabled) {
      Timber.d("RemoteConfigApi fetch skipped | recentConfig:$hasRecentConfig")
    }

    // This is the only case that succeeds, with false. A stale or missing config, or a non-forcing
    // caller, gets FetchSkippedException.
    return if (hasRecentConfig && shouldForceFetch)
      Single.just(false)
    else
      Single.error(FetchSkippedException(hasRecentConfig = hasRecentConfig))
  }

  private fun startFetch(): Single<Boolean> {
    val minFetchIntervalSeconds = getMinFetchIntervalSeconds()

    if (StorageGateway.isLogsEnabled) {
      Timber.d("RemoteConfigApi fetch | interval:${minFetchIntervalSeconds}s")
    }

    // Firebase serves its cached values when the last fetch is newer than the interval. The direct
    // executor runs activation on the completing thread. After 180 seconds a timeout error occurs,
    // and it counts as a failure unless the device is offline.
    val source = remoteConfig
      .fetch(minFetchIntervalSeconds)
      .onSuccessTask(DIRECT_EXECUTOR) { remoteConfig.activate() }
      .asSingleTask()
      .timeout(180, TimeUnit.SECONDS, schedulersProvider.computation())

    return source
      .doOnError { error ->
        if (!isOfflineFailure(error)) {
          synchronized(fetchLock) {
            lastFailedFetchAt = now()
          }
        }

        if (StorageGateway.isLogsEnabled)
          Timber.e(error, "RemoteConfigApi fetch error")
      }
      .doFinally {
        synchronized(fetchLock) {
          inflightFetch = null
        }
      }
      .cache()
  }

  private companion object {
    private val FAILURE_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(30)
    private val FETCHED_CONFIG_GRACE_MILLIS = TimeUnit.HOURS.toMillis(48)
    private val DIRECT_EXECUTOR = Executor { it.run() }
  }

  // Offline, or an unknown host somewhere in the first causes of the error
  private fun isOfflineFailure(error: Throwable): Boolean =
    !telegramGateway.isNetworkOnline() ||
      generateSequence(error) { it.cause }
        .take(10)
        .any { it is UnknownHostException }

  private fun isWithinFailureWindow(): Boolean {
    val lastFailedFetchAt = lastFailedFetchAt ?: return false
    val elapsed = now() - lastFailedFetchAt
    // After a failure at T, a call at T+29 minutes is skipped and one at T+30 minutes fetches. A
    // negative elapsed time counts as outside the window.
    return elapsed in 0 until FAILURE_WINDOW_MILLIS
  }

  private fun hasRecentFetchedConfig(): Boolean {
    val fetchTimeMillis = remoteConfig.info.fetchTimeMillis
    if (fetchTimeMillis <= 0L) return false

    // For a 12-hour interval, 43200 seconds plus 48 hours gives a 60-hour maximum age.
    val maxConfigAge =
      TimeUnit.SECONDS.toMillis(getMinFetchIntervalSeconds()) + FETCHED_CONFIG_GRACE_MILLIS
    return now() - fetchTimeMillis < maxConfigAge
  }

  private fun getMinFetchIntervalSeconds(): Long {
    val minFetchIntervalHours =
      remoteConfig.getLong("android_rc_min_fetch_interval_hours")

    // Positive hours are capped at 8760 before conversion to seconds. Zero or negative values use
    // the shared constant.
    return if (minFetchIntervalHours > 0L) {
      TimeUnit.HOURS.toSeconds(
        minFetchIntervalHours.coerceAtMost(8760L)
      )
    } else {
      RemoteConfigConstants.minFetchInterval
    }
  }

  private fun readAllValues(fetchedAt: Long): RemoteConfigData {
    // Only string values are filled, taken from every parameter, and the other typed maps stay
    // empty.
    val params = remoteConfig.all
    return RemoteConfigData(
      stringValues = params.mapValues { it.value.asString() },
      booleanValues = emptyMap(),
      longValues = emptyMap(),
      doubleValues = emptyMap(),
      timestamp = fetchedAt,
    )
  }

  class FetchSkippedException(val hasRecentConfig: Boolean) :
    IllegalStateException("Remote config fetch skipped after a recent failure")
}
