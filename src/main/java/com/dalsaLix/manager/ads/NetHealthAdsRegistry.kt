/*
 * Each of the four entry points wraps a single recorder call in runCatching, so an exception never
 * reaches the ad callback that invoked it; the failure message goes to the debug log only when
 * StorageGateway reports logging enabled and is otherwise dropped silently.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.network.monitor.NetHealthAdsRecorder
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Forwards ad load and impression outcomes to [NetHealthAdsRecorder]; a failing recorder call
 * is only logged.
 */
object NetHealthAdsRegistry : KoinComponent {

    /**
     * Resolved lazily by Koin on first use, which happens inside runCatching, so a missing
     * definition surfaces as a logged failure rather than a crash.
     */
    private val recorder: NetHealthAdsRecorder by inject()

    private val taggedTimber = TaggedTimber("NetHealthAdsRegistry")

    @JvmStatic
    fun markImpression(provider: AdsProvider) {
        runCatching { recorder.markImpression(provider) }
            .onFailure {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} ad event dropped | ${it.message}")
                }
            }
    }

    @JvmStatic
    fun markLoadError(provider: AdsProvider, errorClass: AdErrorClass) {
        runCatching { recorder.markLoadError(provider, errorClass) }
            .onFailure {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} ad event dropped | ${it.message}")
                }
            }
    }

    @JvmStatic
    fun markLoadSuccess(provider: AdsProvider) {
        runCatching { recorder.markLoadSuccess(provider) }
            .onFailure {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} ad event dropped | ${it.message}")
                }
            }
    }

    /** Flushes the recorder. */
    @JvmStatic
    fun flush() {
        // Flush failures log the same "ad event dropped" text as the event methods, so the log
        // line alone does not show which call failed.
        runCatching { recorder.flush() }
            .onFailure {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} ad event dropped | ${it.message}")
                }
            }
    }
}
