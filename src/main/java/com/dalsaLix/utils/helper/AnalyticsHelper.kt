package com.dalsaLix.utils.helper

import android.os.Build
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier

/**
 * Keeps the user properties that the analytics providers attach to every event up to date.
 */
object AnalyticsHelper {

    private const val PROPERTY_DEVICE_MODEL = "device_model"
    private const val PROPERTY_ANDROID_VERSION = "android_version"
    private const val PROPERTY_VPN_ACTIVE = "vpn_active"
    private const val PROPERTY_STABLE_CONNECTION = "stable_connection"
    private const val PROPERTY_ADS_CONSENT = "ads_consent"
    private const val PROPERTY_PREMIUM_TIER = "premium_tier"

    /** The device, its Android version and whether a VPN is on; sent when the app comes forward. */
    @JvmStatic
    fun publishDeviceProperties() {
        AnalyticsManager.setUserProperty(PROPERTY_DEVICE_MODEL, "${Build.MANUFACTURER} ${Build.MODEL}")
        AnalyticsManager.setUserProperty(PROPERTY_ANDROID_VERSION, Build.VERSION.SDK_INT.toString())
        AnalyticsManager.setUserProperty(PROPERTY_VPN_ACTIVE, DeviceHelper.isVpnActive().toString())
        publishStableConnection()
    }

    @JvmStatic
    fun publishStableConnection() {
        AnalyticsManager.setUserProperty(PROPERTY_STABLE_CONNECTION, StableConnectionManager.isEnabled().toString())
    }

    @JvmStatic
    fun onUserConsentChanged(isGiven: Boolean) {
        AnalyticsManager.setUserProperty(PROPERTY_ADS_CONSENT, isGiven.toString())
    }

    /** "none" for no premium, else the tier's name. */
    @JvmStatic
    fun onPremiumTierUpdated(tier: PremiumStatusTier) {
        AnalyticsManager.setUserProperty(PROPERTY_PREMIUM_TIER, tier.rawName.ifEmpty { "none" })
    }
}
