package com.dalsaLix.manager.connection

import android.os.SystemClock
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.model.connection.NetworkVerdict
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictBook
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictKind
import com.dalsaLix.storage.domain.model.connection.NetworkVerdicts
import com.dalsaLix.storage.domain.model.connection.TunnelUsage
import com.dalsaLix.storage.domain.model.connection.TunnelUsageLedger
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.common.CountryHelper
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper
import java.time.ZoneId
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {
    private var currentAccountOverride: Int? = null
    private var currentLoginCountryIso: String? = null
    private var currentLoginPhoneNumber: String? = null

    @Volatile
    private var isAppInForeground = false
    private var isLoginActive = false
    private var isRestricted = false
    private var lastDirectProbe: DirectProbeOutcome? = null
    private var pendingBlockNetwork: String? = null
    private var throughImeSince: Long = 0L
    private var verdictsCache: NetworkVerdicts? = null

    internal lateinit var taggedTimber: TaggedTimber
    internal var route: Route? = null
    private var routeReason: String? = null

    private val tunnelTimeLock = Any()
    private var directLostAt: Long = 0L
    private val blockConfirmedNetworks = mutableSetOf<String>()
    private val reportedSilentNetworks = mutableSetOf<String>()
    private var lastDecision: String? = null

    private fun loginPhoneCountryIso(): String? =
        getPhoneCountryIso(currentLoginPhoneNumber) ?: normalizeCountryIso(currentLoginCountryIso)

    private fun verdictTtlMs(): Long =
        DirectFirstPolicy.verdictTtlMs(appConfigPreferenceHelper.stableConnectionVerdictTtlHours)

    private fun freshVerdict(signature: String): NetworkVerdict? =
        NetworkVerdictBook.fresh(readVerdicts(), AppNetwork.verdictKey(signature), now(), verdictTtlMs())

    // A fresh block verdict reaches this network only through its shared verdict key
    // and has not been confirmed on this network itself.
    private fun isBlockCarriedOver(signature: String): Boolean {
        // A block confirmed on this very network is its own verdict, so it is never treated as
        // carried over.
        if (signature in blockConfirmedNetworks) return false
        // When the verdict key is the signature itself, any verdict found belongs to this network
        // alone and cannot have come from another one.
        if (AppNetwork.verdictKey(signature) == signature) return false
        return freshVerdict(signature)?.kind == NetworkVerdictKind.BLOCK
    }

    private fun blockCheckOn(signature: String): ProbePurpose? =
        if (isBlockCarriedOver(signature)) ProbePurpose.RETURN else null

    @JvmStatic
    fun clearVerdicts() {
        // Posted to the UI thread, so the cache, the stored JSON, the pending block and the
        // confirmed set are all reset together.
        AndroidUtilities.runOnUIThread {
            // An empty book stamped with the current boot rather than null.
            verdictsCache = NetworkVerdicts(bootCount(), bootWallTime())
            preferenceHelper.networkVerdictsJson = null
            pendingBlockNetwork = null
            blockConfirmedNetworks.clear()
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(taggedTimber.tagPrefix + " verdict | all cleared")
            }
        }
    }

    @JvmStatic
    fun debugResetFirstHelp() {
        // All three flags are set before posting tryShow, so its checks see the reset state.
        preferenceHelper.isFirstHelpEligible = true
        preferenceHelper.isFirstHelpShown = false
        preferenceHelper.isFirstHelpPending = true
        AndroidUtilities.runOnUIThread { StableConnectionFirstHelpHelper.tryShow("debug") }
    }

    /**
     * Wall-clock time of the last boot. For example, a clock of 1_000_000 ms with 400_000 ms since
     * boot gives 600_000.
     */
    private fun bootWallTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    private fun isOwnProxyEnabledAtStart(): Boolean {
        val settings = MessagesController.getGlobalMainSettings()
        val pushedAddress = settings.getString("proxy_ip", null).orEmpty()
        // A disabled proxy, a blank address or the tunnel's own loopback address never counts as
        // the user's own proxy.
        if (
            !settings.getBoolean("proxy_enabled", false) ||
            pushedAddress.isEmpty() ||
            pushedAddress == TunnelConnectionController.loopbackAddress()
        ) return false
        val signature = toProxySignature(
            pushedAddress,
            settings.getInt("proxy_port", 1080),
            settings.getString("proxy_user", null).orEmpty(),
            settings.getString("proxy_pass", null).orEmpty(),
            settings.getString("proxy_secret", null).orEmpty(),
        )
        // A proxy whose signature is listed as formerly managed is not the user's own.
        return signature !in preferenceHelper.legacyManagedProxySignatures.orEmpty()
    }

    private fun disableProxyRotation() {
        // Returns early so the config is saved only when the flag actually changes.
        if (!SharedConfig.proxyRotationEnabled) return
        SharedConfig.proxyRotationEnabled = false
        SharedConfig.saveConfig()
    }

    @JvmStatic
    fun isFirstHelpDue(): Boolean =
        isEnabled() &&
            preferenceHelper.isFirstHelpPending &&
            !preferenceHelper.isFirstHelpShown &&
            !isLoginActive &&
            isCarryingTelegram()

    @JvmStatic
    fun onFirstHelpClosed() {
        preferenceHelper.isFirstHelpShown = true
        preferenceHelper.isFirstHelpPending = false
    }

    // The dialed number decides first; the chosen login country is the fallback.
    private fun publishLoginPhoneCountry() {
        val phoneNumber = currentLoginPhoneNumber
        // The country taken from the dialed number wins. The chosen ISO is used only when that
        // lookup gives null.
        if (phoneNumber != null) {
            val phoneCountry = CountryHelper.getPhoneCountryForAnalytics(ApplicationLoader.applicationContext, phoneNumber)
            if (phoneCountry != null) {
                AnalyticsManager.setUserProperty("phone_country", phoneCountry)
                return
            }
        }
        val countryIso = currentLoginCountryIso ?: return
        // Locale.US keeps the lowercasing independent of the device locale.
        AnalyticsManager.setUserProperty("phone_country", countryIso.lowercase(Locale.US))
    }

    private fun directProbeName(): String =
        when (lastDirectProbe) {
            null -> "none"
            DirectProbeOutcome.PASS -> "ok"
            DirectProbeOutcome.FAIL -> "fail"
            DirectProbeOutcome.INCONCLUSIVE -> "inconclusive"
        }

    private fun reportNothingAnswered(answered: TunnelConnectionController.NothingAnswered) {
        val network = answered.networkSignature
        // A report for a network the device has since left is dropped.
        if (network != currentNetworkSignature()) return
        // No report while in the background or after the direct probe has passed.
        if (!isAppInForeground || lastDirectProbe == DirectProbeOutcome.PASS) return
        if (network in reportedSilentNetworks || !InternetPresence.isOnline()) return
        // Each network is reported at most once, and only while the device is online.
        reportedSilentNetworks.add(network)
        SentryHelper.captureIssue(
            "tunnel_no_node_answered",
            "no node answered",
            mapOf(
                "candidates" to answered.candidates.toString(),
                "nodes" to answered.nodes.toString(),
                "pool" to if (answered.isPrivatePool) "private" else "public",
                "network" to network.substringBefore(':'),
                "budget_spent" to answered.isBudgetSpent.toString(),
                "route_reason" to routeReason,
                "direct_probe" to directProbeName(),
                SentryHelper.foregroundTag(),
            ),
        )
    }

    @JvmStatic
    fun debugAutoSummary(): String =
        buildString {
            val network = currentNetworkSignature()
            val verdict = freshVerdict(network)
            appendLine("route: $route ($routeReason), restricted: $isRestricted, our path pushed: ${isManagedPathPushed()}")
            appendLine("network: $network, kept as: ${AppNetwork.verdictKey(network)}, verdict: ${verdict?.let { "${it.kind}, ${(now() - it.at) / 60_000} min ago" } ?: "none"}, block pending: ${pendingBlockNetwork == network}, block carried over: ${isBlockCarriedOver(network)}")
            appendLine("telegram: ${if (directLostAt == 0L) "connected" else "not connected for ${(SystemClock.elapsedRealtime() - directLostAt) / 1_000}s"}, direct timeout: ${directTimeoutMs() / 1_000}s, trusted: ${isTrustedConnected(getCurrentAccount())}")
            appendLine("last decision: $lastDecision")
            append("save traffic active: ${StableConnectionSaveTraffic.isActive()}")
        }

    private fun postNotificationGloballyOnUi(id: Int) {
        AndroidUtilities.runOnUIThread {
            NotificationCenter.getGlobalInstance().postNotificationName(id)
        }
    }

    private fun trackTunnelTime(state: StableConnectionUiState) {
        val onManaged = state.status == StableConnectionStatus.THROUGH_IME
        // The start stamp is checked and reset under one lock, so a span is never added twice or
        // lost between check and reset.
        synchronized(tunnelTimeLock) {
            if (onManaged && throughImeSince == 0L) {
                // A foreground span is kept in memory. A background start is persisted and is
                // written only if none is already recorded.
                if (isAppInForeground) {
                    throughImeSince = now()
                } else if (preferenceHelper.backgroundConnectedSince == 0L) {
                    preferenceHelper.backgroundConnectedSince = now()
                }
            } else if (!onManaged && throughImeSince != 0L) {
                addTunnelTime(throughImeSince, now())
                throughImeSince = 0L
            }
        }
    }

    private fun closeBackgroundTunnelTime() {
        synchronized(tunnelTimeLock) {
            val began = preferenceHelper.backgroundConnectedSince
            if (began != 0L) {
                // The stamp is cleared before adding, so a repeated call finds 0 and adds nothing.
                preferenceHelper.backgroundConnectedSince = 0L
                addTunnelTime(began, now())
            }
        }
    }

    private fun settleBackgroundTunnelTime() {
        synchronized(tunnelTimeLock) {
            val began = preferenceHelper.backgroundConnectedSince
            if (began == 0L) return
            // The stamp is always cleared, but the time is only counted while the feature is
            // enabled.
            preferenceHelper.backgroundConnectedSince = 0L
            if (isEnabled()) addTunnelTime(began, now())
        }
    }

    private fun addTunnelTime(from: Long, to: Long) {
        writeTunnelUsage(
            TunnelUsageLedger.add(
                readTunnelUsage(),
                from,
                to,
                ZoneId.systemDefault(),
            ),
        )
    }

    private fun writeTunnelUsage(usage: TunnelUsage) {
        preferenceHelper.tunnelUsageJson = json.encodeToString(TunnelUsage.serializer(), usage)
    }

    private fun formatProxy(proxy: SharedConfig.ProxyInfo?): String? =
        proxy?.let { "${it.settings.address}:${it.settings.port}" }

    private fun connectionStateToString(value: Int): String =
        when (value) {
            ConnectionsManager.ConnectionStateConnected -> "CONNECTED"
            ConnectionsManager.ConnectionStateConnecting -> "CONNECTING"
            ConnectionsManager.ConnectionStateWaitingForNetwork -> "WAITING_FOR_NETWORK"
            ConnectionsManager.ConnectionStateConnectingToProxy -> "CONNECTING_TO_PROXY"
            ConnectionsManager.ConnectionStateUpdating -> "UPDATING"
            else -> "UNKNOWN($value)"
        }

    /**
     * The override, when set, replaces the selected account.
     */
    internal fun getCurrentAccount(): Int = currentAccountOverride ?: UserConfig.selectedAccount

    // Connected or updating.
    internal fun isConnectedState(state: Int): Boolean = state == 3 || state == 5

    private fun isForcedForTesting(): Boolean = false

    interface AuthBridgeCallback {
        fun onResult(result: Int)
    }

    private class LoginEvaluationRequest(
        val account: Int,
        val countryIso: String?,
        val phoneNumber: String?,
        val source: String,
    )

    private enum class ProbePurpose { STALL, FAST_START, RETURN, RETURN_AFTER_MOVE }

    internal enum class Route { DIRECT, MANAGED }

    private class TunnelAttemptResult(
        val outcome: TunnelConnectionController.Outcome,
        val nothingAnswered: TunnelConnectionController.NothingAnswered? = null,
    )

    private enum class TunnelVerdict { HEALTHY, NEEDS_PROBE, DEAD, NO_NETWORK }
}
