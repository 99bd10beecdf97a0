/*
 * Stores the stable-connection feature's state as typed properties over one preference file, named
 * by FILE_NAME and handed to BasePreference. Every key here goes through withEnvironment before it
 * is read, written or removed. Most values are plain booleans and longs that read back as false or
 * 0L when never written. Two settings, manual enabling and save-traffic, are three-state: null
 * means the key is absent, and writing null removes it. The legacy managed-proxy keys are only
 * read, as the key set of one stored JSON object, and cleared in bulk.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class StableConnectionPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    preferenceName = FILE_NAME,
    telegramGateway = telegramGateway,
    context = context,
), StableConnectionPreferenceHelper {

    /**
     * Null means the key was never stored (or was cleared). Empty means the stored text failed to
     * parse, or was not a JSON object, because jsonObject also throws and is caught here. For
     * example, {"a":{},"b":{}} yields {"a","b"}.
     */
    override val legacyManagedProxySignatures: Set<String>?
        get() {
            val stored = mPref.getString(withEnvironment("managed_proxy_meta_by_signature"), null)
                ?: return null

            return try {
                json.parseToJsonElement(stored).jsonObject.keys
            } catch (exception: Exception) {
                timberErr(exception)
                emptySet()
            }
        }

    /**
     * Goes through the full map and a safe cast instead of getBoolean, so an absent key (or a
     * value of another type) reads as null rather than a default false.
     */
    override val isManuallyEnabled: Boolean?
        get() = mPref.all[withEnvironment(KEY_USER_PREFERENCE_ENABLED)] as? Boolean

    /**
     * Null removes the key so that isManuallyEnabled reads null again, which a stored false cannot
     * express.
     */
    override fun setManuallyEnabled(value: Boolean?) {
        val key = withEnvironment(KEY_USER_PREFERENCE_ENABLED)
        if (value == null) {
            remove(key)
        } else {
            mPref.putBoolean(key, value)
        }
    }

    override val isEnabled: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_IS_ENABLED), false)

    override fun setEnabled(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_IS_ENABLED), value)
    }

    override val isDebugForced: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_IS_DEBUG_FORCED), false)

    override fun setDebugForced(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_IS_DEBUG_FORCED), value)
    }

    override fun setAutoApplied(isAutoApplied: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_IS_AUTO_APPLIED), isAutoApplied)
    }

    /**
     * Reads 0L when the key has never been written.
     */
    override val lastEnabledTime: Long
        get() = mPref.getLong(withEnvironment(KEY_LAST_ENABLED_TIME), 0L)

    /**
     * Reads 0L until setManualDisableTime stores a value.
     */
    override val manualDisableTime: Long
        get() = mPref.getLong(withEnvironment(KEY_MANUAL_DISABLE_TIME), 0L)

    override fun setManualDisableTime(value: Long) {
        mPref.putLong(withEnvironment(KEY_MANUAL_DISABLE_TIME), value)
    }

    /**
     * Reads 0L until setBackgroundConnectedSince stores a value.
     */
    override val backgroundConnectedSince: Long
        get() = mPref.getLong(withEnvironment(KEY_BACKGROUND_CONNECTED_SINCE), 0L)

    override fun setBackgroundConnectedSince(value: Long) {
        mPref.putLong(withEnvironment(KEY_BACKGROUND_CONNECTED_SINCE), value)
    }

    /**
     * The JSON is kept as raw text; parsing it is left to the caller.
     */
    override val connectionHintStateJson: String?
        get() = mPref.getString(withEnvironment("connection_hint_state"), null)

    override fun setConnectionHintStateJson(value: String?) {
        mPref.putString(withEnvironment("connection_hint_state"), value)
    }

    override val networkVerdictsJson: String?
        get() = mPref.getString(withEnvironment("network_verdicts"), null)

    override fun setNetworkVerdictsJson(value: String?) {
        mPref.putString(withEnvironment("network_verdicts"), value)
    }

    override val tunnelUsageJson: String?
        get() = mPref.getString(withEnvironment("tunnel_usage"), null)

    override fun setTunnelUsageJson(value: String?) {
        mPref.putString(withEnvironment("tunnel_usage"), value)
    }

    override val isFirstHelpEligible: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_FIRST_HELP_ELIGIBLE), false)

    override fun setFirstHelpEligible(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_FIRST_HELP_ELIGIBLE), value)
    }

    override val isFirstHelpPending: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_FIRST_HELP_PENDING), false)

    override fun setFirstHelpPending(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_FIRST_HELP_PENDING), value)
    }

    override val isFirstHelpShown: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_FIRST_HELP_SHOWN), false)

    override fun setFirstHelpShown(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_FIRST_HELP_SHOWN), value)
    }

    override val isDirectFirstMigrated: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_DIRECT_FIRST_MIGRATED), false)

    override fun setDirectFirstMigrated(value: Boolean) {
        mPref.putBoolean(withEnvironment(KEY_DIRECT_FIRST_MIGRATED), value)
    }

    /**
     * Three-state like isManuallyEnabled, but uses contains first, so the false default of
     * getBoolean is only reached when the key exists.
     */
    override val isSaveTrafficEnabled: Boolean?
        get() = withEnvironment(KEY_SAVE_TRAFFIC_ENABLED).let { key ->
            if (mPref.contains(key)) mPref.getBoolean(key, false) else null
        }

    override fun setSaveTrafficEnabled(value: Boolean?) {
        val key = withEnvironment(KEY_SAVE_TRAFFIC_ENABLED)
        if (value == null) {
            remove(key)
        } else {
            mPref.putBoolean(key, value)
        }
    }

    /**
     * Removes the key that legacyManagedProxySignatures reads, so after this call that getter
     * returns null.
     */
    override fun clearLegacyManagedProxies() {
        listOf(
            "managed_proxy_meta_by_signature",
            "acknowledged_managed_proxy_ids",
            "bootstrap_last_refresh_time",
            "bootstrap_ttl_seconds",
        ).forEach { key ->
            remove(withEnvironment(key))
        }
    }

    companion object {
        /**
         * Name of the preference file handed to BasePreference; all keys below live inside it.
         */
        private const val FILE_NAME = "ime_stable_connection_prefs"
        private const val KEY_IS_ENABLED = "is_enabled"
        private const val KEY_USER_PREFERENCE_ENABLED = "user_preference_enabled"
        private const val KEY_IS_DEBUG_FORCED = "is_debug_forced"
        private const val KEY_IS_AUTO_APPLIED = "is_auto_applied"
        private const val KEY_LAST_ENABLED_TIME = "last_enabled_time"
        private const val KEY_MANUAL_DISABLE_TIME = "manual_disable_time"
        private const val KEY_BACKGROUND_CONNECTED_SINCE = "background_connected_since"
        private const val KEY_FIRST_HELP_ELIGIBLE = "is_first_help_eligible"
        private const val KEY_FIRST_HELP_PENDING = "is_first_help_pending"
        private const val KEY_FIRST_HELP_SHOWN = "is_first_help_shown"
        private const val KEY_DIRECT_FIRST_MIGRATED = "is_direct_first_migrated"
        private const val KEY_SAVE_TRAFFIC_ENABLED = "is_save_traffic_enabled"
    }
}
