package com.dalsaLix.storage.domain.model.nethealth

/**
 * The state of the network and the backend, as the network health report sends it. The report
 * reads the values under their report names (appVersion, countryIso, vpn, ...).
 */
class NetHealthSnapshot(
    appVersionName: String,
    deviceId: String,
    country: String,
    vpnActive: Boolean,
    natType: String,
    googleReachable: String,
    googlePlayServicesAvailable: Boolean,
    rcAgeSec: Long,
    rcSource: String,
    lastLatencyMs: Int,
    lastSuccessHoursAgo: Int,
    lastErrHost: String,
    lastErrKind: String?,
    lastErrConnectivity: String?,
    daysBlocked: Int,
    blockedAgoHours: Int,
    isUsaFree: Boolean,
    adsLastShownHoursAgo: Int,
    adsProviders: List<NetHealthAdsEntry>,
) {
    val appVersion: String = appVersionName
    val deviceIdPrefix: String = deviceId
    val countryIso: String = country
    val vpn: Boolean = vpnActive
    val mtproto: String = natType
    val gaReach: String = googleReachable
    val gmsAvailable: Boolean = googlePlayServicesAvailable
    val rcAgeSeconds: Long = rcAgeSec
    val rcSource: String = rcSource
    val backendLatencyMs: Int = lastLatencyMs
    val backendOkAgoH: Int = lastSuccessHoursAgo
    val backendHost: String = lastErrHost
    val lastBackendError: String? = lastErrKind
    val failureContext: String? = lastErrConnectivity
    val daysBlocked: Int = daysBlocked
    val backendBlockedAgoH: Int = blockedAgoHours
    val adsEligible: Boolean = isUsaFree
    val adsLastShownAgoH: Int = adsLastShownHoursAgo
    val ads: List<NetHealthAdsEntry> = adsProviders

    companion object {
        /** Hours after a blocked episode's end during which its details are still reported. */
        private const val RECENT_EPISODE_HOURS = 72

        /** 0 means an open episode, -1 no episode. */
        fun isRecentEpisode(blockedAgoHours: Int): Boolean = blockedAgoHours in 0..RECENT_EPISODE_HOURS
    }
}
