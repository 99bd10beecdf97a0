/*
 * Builds a one-off network health report by combining stored state from the preference helper, the
 * ads registry and live checks of VPN, tunnel or proxy use, Google reachability, Play Services and
 * remote config. build() first flushes the ads registry and takes one timestamp, which every age
 * field uses. It then reads the blocked-episode times to decide whether the episode-specific error
 * fields are filled in. Most live probes catch their own failures and return a fallback value, so
 * one unreadable source does not stop the snapshot from being built. resolveRcSource also writes
 * to preferences as a side effect of reading.
 */
package com.dalsaLix.utils.helper.nethealth

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.network.api.google.RemoteConfigApi
import com.dalsaLix.storage.data.network.monitor.GoogleReachabilityProbe
import com.dalsaLix.storage.data.network.monitor.NetHealthAdsStateResolver
import com.dalsaLix.storage.data.network.monitor.NetHealthDeviceId
import com.dalsaLix.storage.data.network.monitor.NetHealthStateResolver
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsEntry
import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcFreshness
import com.dalsaLix.storage.domain.model.nethealth.NetHealthRcSource
import com.dalsaLix.storage.domain.model.nethealth.NetHealthSnapshot
import com.dalsaLix.storage.domain.repository.firebase.RemoteConfigRepository
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.common.CountryHelper
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.SharedConfig
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Assembles a [NetHealthSnapshot] from the stored network-health state
 * ([NetHealthPreferenceHelper]), the in-memory [NetHealthAdsRegistry] and live
 * environment probes.
 *
 * Age fields are relative (hours/days) so a snapshot stays meaningful on its own,
 * without an absolute timestamp.
 */
object NetHealthSnapshotBuilder : KoinComponent {

    private val taggedTimber = TaggedTimber("NetHealthSnapshotBuilder")

    /**
     * Koin's inject is lazy, so each dependency is resolved on first use inside build(), and Koin
     * must be started before then.
     */
    private val preferenceHelper by inject<NetHealthPreferenceHelper>()
    private val telegramGateway by inject<TelegramGateway>()
    private val remoteConfigApi by inject<RemoteConfigApi>()
    private val remoteConfigRepository by inject<RemoteConfigRepository>()
    private val googleReachabilityProbe by inject<GoogleReachabilityProbe>()

    /** Falls back to "never fetched" when remote config can't be read. */
    private fun resolveRcFreshness(): NetHealthRcFreshness = runCatching { remoteConfigApi.getFreshnessInfo() }
        .onFailure {
            // Logging is optional, but the failure is still swallowed and the freshness falls back
            // to NEVER_FETCHED either way.
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} remote config unavailable | ${it.message}")
            }
        }
        .getOrDefault(NetHealthRcFreshness.NEVER_FETCHED)

    @Throws(NoSuchAlgorithmException::class)
    fun build(): NetHealthSnapshot {
        // Flushed before the ads provider states are read below, so that read picks up anything
        // the registry was still holding in memory.
        NetHealthAdsRegistry.flush()
        // A single timestamp keeps every relative age in the snapshot consistent, instead of each
        // field drifting by its own read time.
        val now = now()

        // Read once and reused for the aggregate ads age and for each provider's entry.
        val adsProviderStates = preferenceHelper.getAdsProviderStates()

        // Both the start and end of the blocked episode are passed in, and the result decides
        // whether the episode counts as recent.
        val blockedAgoHours = NetHealthStateResolver.blockedAgoHours(
            sinceTime = preferenceHelper.getBlockedSinceTime(),
            endTime = preferenceHelper.getBlockedEndTime(),
            now = now
        )
        // Per-episode fields are only reported while the blocked episode is recent
        val inRecentEpisode = NetHealthSnapshot.isRecentEpisode(blockedAgoHours)

        return NetHealthSnapshot(
            appVersionName = telegramGateway.appVersionName,
            deviceId = NetHealthDeviceId.prefixOf(telegramGateway.deviceId),
            country = resolveCountryIso(),
            vpnActive = DeviceHelper.isVpnActive(),
            natType = resolveTransport(),
            googleReachable = googleReachabilityProbe.getReachability(),
            googlePlayServicesAvailable = isGooglePlayServicesAvailable(),
            rcAgeSec = resolveRcFreshness().ageSeconds(now),
            rcSource = resolveRcSource(),
            lastLatencyMs = preferenceHelper.getLastBackendLatencyMs(),
            lastSuccessHoursAgo = NetHealthStateResolver.backendOkAgoHours(
                lastOkTime = preferenceHelper.getLastSuccessTime(),
                now = now
            ),
            lastErrHost = preferenceHelper.getLastBackendHost(),
            lastErrKind = if (inRecentEpisode) preferenceHelper.getBlockedErrorKind().takeIf { it.isNotEmpty() } else null,
            lastErrConnectivity = if (inRecentEpisode) preferenceHelper.getBlockedConnectivity().takeIf { it.isNotEmpty() } else null,
            daysBlocked = if (inRecentEpisode) {
                // Uses the stored start time when possible and the last saved day count as the
                // fallback; outside a recent episode the field is forced to 0.
                NetHealthStateResolver.daysBlocked(
                    since = preferenceHelper.getBlockedSinceTime(),
                    fallback = preferenceHelper.getLastBlockedDays(),
                    now = now
                )
            } else 0,
            blockedAgoHours = blockedAgoHours,
            isUsaFree = !ForkPremiumHelper.hasAnySubscription(),
            adsLastShownHoursAgo = NetHealthAdsStateResolver.hoursSinceAnyShown(adsProviderStates, now),
            adsProviders = NetHealthAdsStateResolver.REPORTED_PROVIDERS.map { providerName ->
                NetHealthAdsEntry(
                    name = providerName,
                    shown = NetHealthAdsStateResolver.shownTotal(adsProviderStates[providerName]),
                    state = NetHealthAdsStateResolver.resolve(adsProviderStates[providerName], isProviderActive(providerName)),
                    hoursAgo = NetHealthAdsStateResolver.hoursSinceSuccess(adsProviderStates[providerName], now)
                )
            }
        )
    }

    /** Country from the SIM, lower-cased; empty when unknown. */
    private fun resolveCountryIso(): String = CountryHelper.getUserCountryBySim(ApplicationLoader.applicationContext)
        .orEmpty()
        .lowercase(Locale.US)

    /** Reports the transport in use, not a real NAT classification. */
    private fun resolveTransport(): String {
        // A positive port means the tunnel is up, and it takes precedence over MTProxy. For
        // example, with port 1080 and a proxy enabled, the result is "tunnel". A port of 0 or less
        // with a proxy enabled gives "mtproxy".
        val tunnelPort = StableConnectionManager.callProxyPort()
        return when {
            tunnelPort > 0 -> "tunnel"
            SharedConfig.isProxyEnabled() -> "mtproxy"
            else -> "default"
        }
    }

    /**
     * Reads the source [remoteConfigRepository] recorded when it last applied remote
     * config and persists it. If it can't be read, falls back to the last persisted
     * value, or to the defaults source when nothing was persisted.
     */
    private fun resolveRcSource(): String {
        // Any exception from the repository becomes null, so it is handled the same way as no
        // source being recorded.
        val source = runCatching { remoteConfigRepository.getLastAppliedSource() }
            .getOrNull()
        if (source != null) {
            // Saved so that a later failed read can still report the last known source.
            preferenceHelper.setLastRcSource(source.rawName)
            return source.rawName
        }
        // An empty stored string means nothing was ever saved, so the defaults source is reported.
        return preferenceHelper.getLastRcSource().ifEmpty { NetHealthRcSource.DEFAULTS.rawName }
    }

    /** Whether Google Play Services report success; false if the check throws. */
    private fun isGooglePlayServicesAvailable(): Boolean = runCatching {
        // Any result other than SUCCESS, such as a required update, counts as unavailable, the
        // same as a thrown exception.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(ApplicationLoader.applicationContext) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /** A provider is active when it is known and enabled in the current ads config. */
    private fun isProviderActive(providerName: String): Boolean {
        // A reported name that matches no AdsProvider rawName is treated as inactive rather than
        // causing an error.
        val provider = AdsProvider.entries.firstOrNull { it.rawName == providerName } ?: return false
        // Active status depends on the live ads config, so a provider removed from the config is
        // reported as inactive even if stored state shows past impressions.
        return provider in AdsManager.getAdsConfig().adsProviders
    }
}
