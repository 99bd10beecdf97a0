package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsProviderState

/**
 * Network health counters, kept in shared preferences.
 */
interface NetHealthPreferenceHelper : BasePreferenceHelper {
    fun getAdsProviderStates(): Map<String, NetHealthAdsProviderState>

    fun setAdsProviderStates(value: Map<String, NetHealthAdsProviderState>)

    fun getLastSuccessTime(): Long

    fun setLastSuccessTime(value: Long)

    fun getBlockedConnectivity(): String

    fun setBlockedConnectivity(value: String)

    fun getFailureStreak(): Int

    fun setFailureStreak(value: Int)

    fun getLastFailureStreakTime(): Long

    fun setLastFailureStreakTime(value: Long)

    fun getLastBackendLatencyMs(): Int

    fun setLastBackendLatencyMs(value: Int)

    fun getLastBackendHost(): String

    fun setLastBackendHost(value: String)

    fun getBlockedSinceTime(): Long

    fun setBlockedSinceTime(value: Long)

    fun getBlockedErrorKind(): String

    fun setBlockedErrorKind(value: String)

    fun getBlockedEndTime(): Long

    fun setBlockedEndTime(value: Long)

    fun getLastBlockedDays(): Int

    fun setLastBlockedDays(value: Int)

    fun getLastHttpReportTime(): Long

    fun setLastHttpReportTime(value: Long)

    fun getLastProbeTime(): Long

    fun setLastProbeTime(value: Long)

    fun getLastGaProbeTime(): Long

    fun setLastGaProbeTime(value: Long)

    fun getLastHttpFingerprint(): String

    fun setLastHttpFingerprint(value: String)

    fun getLastProbeFingerprint(): String

    fun setLastProbeFingerprint(value: String)

    fun getLastGaReach(): String

    fun setLastGaReach(value: String)

    fun getLastRcSource(): String

    fun setLastRcSource(value: String)

    fun getHasPendingCollection(): Boolean

    fun setHasPendingCollection(value: Boolean)

    fun getCanaryBucket(): Int

    fun setCanaryBucket(value: Int)
}
