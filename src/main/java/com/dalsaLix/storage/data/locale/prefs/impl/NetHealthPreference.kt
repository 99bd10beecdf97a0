/*
 * Persists network-health diagnostics in the ime_net_health_prefs file: timestamps, counters, host
 * and fingerprint strings, a canary bucket, a pending-collection flag, and a map of ads-provider
 * states held as JSON. Every key goes through withEnvironment, mostly via the private get and put
 * helpers at the bottom, so each environment keeps its own set of values. The ads-provider map is
 * encoded and decoded with the same MapSerializer shape, so the getter reads back what the setter
 * wrote. Getters return a fixed default for a missing key instead of throwing.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsProviderState
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * NetHealth diagnostics are stored per environment.
 */
class NetHealthPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    preferenceName = PREF_NAME,
    telegramGateway = telegramGateway,
    context = context
), NetHealthPreferenceHelper {

    /**
     * A missing key yields the default "{}", which decodes to an empty map without reaching the
     * catch; orEmpty covers a null from getString.
     */
    override fun getAdsProviderStates(): Map<String, NetHealthAdsProviderState> {
        // Stored as a JSON object; unreadable data yields an empty map.
        return mPref
            .getString(withEnvironment(KEY_ADS_PROVIDER_STATES), "{}")
            ?.let {
                try {
                    // This serializer must match the one in setAdsProviderStates; changing either
                    // one alone makes previously stored text fall into the catch and read as
                    // empty.
                    json.decodeFromString(
                        deserializer = MapSerializer(String.serializer(), NetHealthAdsProviderState.serializer()),
                        string = it
                    )
                } catch (e: Exception) {
                    e.timberErr()
                    emptyMap()
                }
            }
                .orEmpty()
    }

    override fun setAdsProviderStates(value: Map<String, NetHealthAdsProviderState>) {
        // Replaces the whole stored map, so changing one provider means reading the map, editing
        // it and writing it back; for example, writing a map with only key a over one holding a
        // and b drops b.
        putString(
            key = KEY_ADS_PROVIDER_STATES,
            value = json.encodeToString(
                serializer = MapSerializer(String.serializer(), NetHealthAdsProviderState.serializer()),
                value = value,
            ),
        )
    }

    /**
     * The Long, Int and String getters below return 0, 0 or the empty string when unset, so a
     * stored zero and an absent value read the same.
     */
    override fun getLastSuccessTime(): Long = getLong(KEY_LAST_SUCCESS_TIME)
    override fun setLastSuccessTime(value: Long) = putLong(KEY_LAST_SUCCESS_TIME, value)

    override fun getBlockedConnectivity(): String = getString(KEY_BLOCKED_CONNECTIVITY)
    override fun setBlockedConnectivity(value: String) = putString(KEY_BLOCKED_CONNECTIVITY, value)

    override fun getFailureStreak(): Int = getInt(KEY_FAILURE_STREAK)
    override fun setFailureStreak(value: Int) = putInt(KEY_FAILURE_STREAK, value)

    override fun getLastFailureStreakTime(): Long = getLong(KEY_LAST_FAILURE_STREAK_TIME)
    override fun setLastFailureStreakTime(value: Long) = putLong(KEY_LAST_FAILURE_STREAK_TIME, value)

    override fun getLastBackendLatencyMs(): Int = getInt(KEY_LAST_BACKEND_LATENCY_MS)
    override fun setLastBackendLatencyMs(value: Int) = putInt(KEY_LAST_BACKEND_LATENCY_MS, value)

    override fun getLastBackendHost(): String = getString(KEY_LAST_BACKEND_HOST)
    override fun setLastBackendHost(value: String) = putString(KEY_LAST_BACKEND_HOST, value)

    override fun getBlockedSinceTime(): Long = getLong(KEY_BLOCKED_SINCE_TIME)
    override fun setBlockedSinceTime(value: Long) = putLong(KEY_BLOCKED_SINCE_TIME, value)

    override fun getBlockedErrorKind(): String = getString(KEY_BLOCKED_ERROR_KIND)
    override fun setBlockedErrorKind(value: String) = putString(KEY_BLOCKED_ERROR_KIND, value)

    override fun getBlockedEndTime(): Long = getLong(KEY_BLOCKED_END_TIME)
    override fun setBlockedEndTime(value: Long) = putLong(KEY_BLOCKED_END_TIME, value)

    override fun getLastBlockedDays(): Int = getInt(KEY_LAST_BLOCKED_DAYS)
    override fun setLastBlockedDays(value: Int) = putInt(KEY_LAST_BLOCKED_DAYS, value)

    override fun getLastHttpReportTime(): Long = getLong(KEY_LAST_HTTP_REPORT_TIME)
    override fun setLastHttpReportTime(value: Long) = putLong(KEY_LAST_HTTP_REPORT_TIME, value)

    override fun getLastProbeTime(): Long = getLong(KEY_LAST_PROBE_TIME)
    override fun setLastProbeTime(value: Long) = putLong(KEY_LAST_PROBE_TIME, value)

    override fun getLastGaProbeTime(): Long = getLong(KEY_LAST_GA_PROBE_TIME)
    override fun setLastGaProbeTime(value: Long) = putLong(KEY_LAST_GA_PROBE_TIME, value)

    override fun getLastHttpFingerprint(): String = getString(KEY_LAST_HTTP_FINGERPRINT)
    override fun setLastHttpFingerprint(value: String) = putString(KEY_LAST_HTTP_FINGERPRINT, value)

    override fun getLastProbeFingerprint(): String = getString(KEY_LAST_PROBE_FINGERPRINT)
    override fun setLastProbeFingerprint(value: String) = putString(KEY_LAST_PROBE_FINGERPRINT, value)

    override fun getLastGaReach(): String = getString(KEY_LAST_GA_REACH)
    override fun setLastGaReach(value: String) = putString(KEY_LAST_GA_REACH, value)

    override fun getLastRcSource(): String = getString(KEY_LAST_RC_SOURCE)
    override fun setLastRcSource(value: String) = putString(KEY_LAST_RC_SOURCE, value)

    /**
     * Uses mPref directly with withEnvironment because there is no private Boolean helper; the key
     * form matches the other entries.
     */
    override fun getHasPendingCollection(): Boolean = mPref.getBoolean(
        withEnvironment(KEY_HAS_PENDING_COLLECTION),
        false
    )
    override fun setHasPendingCollection(value: Boolean) {
        mPref.putBoolean(
            withEnvironment(KEY_HAS_PENDING_COLLECTION),
            value
        )
    }

    /** -1 when no bucket has been stored yet. */
    override fun getCanaryBucket(): Int = mPref.getInt(withEnvironment(KEY_CANARY_BUCKET), -1)
    /**
     * Writes through the private putInt to the same environment key that getCanaryBucket reads;
     * the getter skips getInt so it can default to -1 instead of 0.
     */
    override fun setCanaryBucket(value: Int) = putInt(KEY_CANARY_BUCKET, value)

    /**
     * Unqualified get and put calls in this class resolve to these private helpers, each of which
     * wraps the key with withEnvironment, while mPref.putX calls reach the imported extensions.
     */
    private fun getLong(key: String): Long = mPref.getLong(withEnvironment(key), 0L)

    private fun getInt(key: String): Int = mPref.getInt(withEnvironment(key), 0)

    private fun getString(key: String): String = mPref.getString(withEnvironment(key), "").orEmpty()

    private fun putLong(key: String, value: Long) = mPref.putLong(withEnvironment(key), value)

    private fun putInt(key: String, value: Int) = mPref.putInt(withEnvironment(key), value)

    private fun putString(key: String, value: String) = mPref.putString(withEnvironment(key), value)

    /**
     * These key names are what is stored on the device, so renaming one leaves the old value
     * unread and its getter back at the default.
     */
    private companion object {
        const val PREF_NAME = "ime_net_health_prefs"

        const val KEY_ADS_PROVIDER_STATES = "ads_provider_states"
        const val KEY_LAST_SUCCESS_TIME = "last_success_time"
        const val KEY_BLOCKED_CONNECTIVITY = "blocked_connectivity"
        const val KEY_FAILURE_STREAK = "failure_streak"
        const val KEY_LAST_FAILURE_STREAK_TIME = "last_failure_streak_time"
        const val KEY_LAST_BACKEND_LATENCY_MS = "last_backend_latency_ms"
        const val KEY_LAST_BACKEND_HOST = "last_backend_host"
        const val KEY_BLOCKED_SINCE_TIME = "blocked_since_time"
        const val KEY_BLOCKED_ERROR_KIND = "blocked_error_kind"
        const val KEY_BLOCKED_END_TIME = "blocked_end_time"
        const val KEY_LAST_BLOCKED_DAYS = "last_blocked_days"
        const val KEY_LAST_HTTP_REPORT_TIME = "last_http_report_time"
        const val KEY_LAST_PROBE_TIME = "last_probe_time"
        const val KEY_LAST_GA_PROBE_TIME = "last_ga_probe_time"
        const val KEY_LAST_HTTP_FINGERPRINT = "last_http_fingerprint"
        const val KEY_LAST_PROBE_FINGERPRINT = "last_probe_fingerprint"
        const val KEY_LAST_GA_REACH = "last_ga_reach"
        const val KEY_LAST_RC_SOURCE = "last_rc_source"
        const val KEY_HAS_PENDING_COLLECTION = "has_pending_collection"
        const val KEY_CANARY_BUCKET = "canary_bucket"
    }
}
